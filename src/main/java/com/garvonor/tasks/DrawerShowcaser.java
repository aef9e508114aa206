/*
 * Shows a one-time tutorial overlay pointing at the first list in the navigation drawer, shifted
 * 45 dp to the right, and hides it on its button or on any touch release. The mHidden flag is
 * shared by the click and touch handlers so the touch path calls hide only once.
 */
package com.garvonor.tasks;

import android.app.Activity;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;

public class DrawerShowcaser implements View.OnClickListener {
    private Activity mActivity;
    private FragmentDrawer mDrawer;
    private boolean mHidden;
    private ShowcaseView mScv;
    private Point mFirstListPoint;

    public DrawerShowcaser(Activity activity, FragmentDrawer drawer) {
        mActivity = activity;
        mDrawer = drawer;
    }

    public void deploy() {
        //fetch the point of the first list in the drawer.
        mFirstListPoint = mDrawer.getFirstListPoint();

        //shift the target to the right.
        mFirstListPoint.x += Utils.dp(45);

        mScv = new ShowcaseView.Builder(mActivity)
                .setTarget(new PointTarget(mFirstListPoint))
                .setContentTitle(R.string.showcase_lists_title)
                .setContentText(R.string.showcase_lists)
                .setStyle(R.style.ShowcaseView_Background)
                .setOnClickListener(this)
                .withMaterialShowcase()
                .build();
        // Returning true consumes every touch, so nothing beneath the overlay reacts while it is
        // shown.
        mScv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!mHidden) {
                        mHidden = true;
                        mScv.hide();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Setting the flag here keeps a later touch release from calling hide again.
        mHidden = true;
        mScv.hide();
    }
}
