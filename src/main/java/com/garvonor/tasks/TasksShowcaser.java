/*
 * Runs a three-step tutorial over the task list using ShowcaseView. deploy shows the first step at
 * mFirstTaskPoint and, 500 ms later, slides the highlight one width to the right to show a swipe.
 * Each click on the showcase then moves mSlideCounter to the next step. Every step changes the
 * stored Point in place, so the caller's Point object changes too.
 */
package com.garvonor.tasks;

import android.app.Activity;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;

public class TasksShowcaser implements View.OnClickListener {
	
	private Activity mActivity;
	private ShowcaseView mScv;
	
	private Point mFirstTaskPoint;
	private int mWidth;
	
	private int mSlideCounter;
	
	public TasksShowcaser(Activity activity, Point firstTaskPoint, int width) {
		
		mActivity = activity;
		mFirstTaskPoint = firstTaskPoint;
		mWidth = width;
		
	}
	
	public void deploy() {
		
		mScv = new ShowcaseView.Builder(mActivity)
	   		.setTarget(new PointTarget(mFirstTaskPoint))
	   		.setContentTitle(R.string.tutorial_first_task)
	   		.setContentText(R.string.tutorial_first_task_desc)
	   		.setStyle(R.style.CustomShowcaseTheme3)
	   		.withMaterialShowcase()
	   		.setOnClickListener(this)
	   		.build();
		
		new Handler().postDelayed(mCompleteAnimateRunnable, 500);
		
	}
	
	// Slides the showcase across the first task to demonstrate the swipe gesture
	private Runnable mCompleteAnimateRunnable = new Runnable() {

		@Override
		public void run() {
			
			// For example, x=40 with a width of 1080 moves the target to 1120, past the right
			// edge.
			mFirstTaskPoint.x = mFirstTaskPoint.x + mWidth;
			mScv.setShowcase(new PointTarget(mFirstTaskPoint), true);
			
		}
		
	};

	@Override
	public void onClick(View v) {
		
		// The first click shows the complete step at the left edge, the second shows the delete
		// step at mid-width (a width of 1080 gives x=540), and any later click hides the showcase.
		if(mSlideCounter == 0) {
			
			mFirstTaskPoint.x = 0;
			mScv.setShowcase(new PointTarget(mFirstTaskPoint), true);
			mScv.setContentTitle(mActivity.getString(R.string.tutorial_complete));
			mScv.setContentText(mActivity.getString(R.string.tutorial_complete_desc));
			mScv.setButtonText(mActivity.getString(R.string.ok));
			
		} else if(mSlideCounter == 1) {
		
			mFirstTaskPoint.x = mWidth / 2;
			mScv.setShowcase(new PointTarget(mFirstTaskPoint), false);
			mScv.setContentTitle(mActivity.getString(R.string.tutorial_delete));
			mScv.setContentText(mActivity.getString(R.string.tutorial_delete_desc));
			mScv.setButtonText(mActivity.getString(R.string.done));
			
		} else {
			
			mScv.hide();
			
		}
		
		mSlideCounter++;
		
	}
	
}
