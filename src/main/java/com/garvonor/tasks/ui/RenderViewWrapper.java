/*
 * Draws a wrapped Android view at an animated offset and forwards touches to it. draw reads both
 * position animations, which also advances them, and translates the canvas inside save/restore. A
 * touch the view consumes pokes the parent surface's renderer.
 */
package com.garvonor.tasks.ui;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

public class RenderViewWrapper {
	private View mView;
	private FancyListView mParentList;
	public RenderAnimation2 position;
	public RenderAnimation alpha;

	public RenderViewWrapper(FancyListView list, View v) {
		mParentList = list;
		mView = v;
		position = new RenderAnimation2(mParentList.getRendererCallback());
		alpha = new RenderAnimation(mParentList.getRendererCallback(), 1);
	}

	public void draw(Canvas cv) {
		float x, y;
		x = position.x.getValue();
		y = position.y.getValue();

		cv.save();
		cv.translate(x, y);
		mView.draw(cv);
		cv.restore();
	}

	public boolean handleTouch(MotionEvent ev) {
		boolean r = mView.dispatchTouchEvent(ev);
		if (r) {
			mParentList.mSurface.pokeRenderer();
		}
		return r;
	}
}
