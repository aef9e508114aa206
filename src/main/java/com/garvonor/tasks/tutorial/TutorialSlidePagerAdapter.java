package com.garvonor.tasks.tutorial;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import java.util.ArrayList;

/**
 * Pages through the tutorial fragments and drives their animations while scrolling.
 */
public class TutorialSlidePagerAdapter extends FragmentPagerAdapter
        implements ViewPager.OnPageChangeListener {
    private static final String TAG = TutorialSlidePagerAdapter.class.getSimpleName();
    /**
     * The activity's list itself is kept, not a copy; its order is the page order.
     */
    private ArrayList<TutorialFragment> mFragmentList = null;

    public TutorialSlidePagerAdapter(final FragmentManager fm,
                                     final ArrayList<TutorialFragment> fragmentList) {
        super(fm);
        mFragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(final int position) {
        Log.d(TAG, "getItem : " + position);
        // The same instance from the list is returned each time this page is asked for.
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    /**
     * This method will be invoked when the current page is scrolled, either as part
     * of a programmatically initiated smooth scroll or a user initiated touch scroll.
     *
     * @param position             Position index of the first page currently being displayed.
     *                             Page position+1 will be visible if positionOffset is nonzero.
     * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
     * @param positionOffsetPixels Value in pixels indicating the offset from position.
     */
    @Override
    public void onPageScrolled(final int position, final float positionOffset,
                               final int positionOffsetPixels) {
        // Seek the animations of the pages around the scroll position by the scroll offset.
        if (positionOffset == 0) {
            // At rest the offset is 0, and the animations keep the state the last scroll step gave
            // them.
            return;
        }

        // With fewer than two pages there is nothing to scroll between.
        if (mFragmentList.size() < 2) {
            return;
        }
        TutorialFragment fragment;
        // The page being left is seeked backwards as the next one comes in. At offset 0.25 from
        // page 2 to page 3, page 2 sits at 0.75 and page 3 at 0.25 of their animations.
        fragment = mFragmentList.get(position);
        // Using the position as the left screen.
        fragment.seek(1 - positionOffset);

        // looking at the screen on the right
        if (position + 1 < mFragmentList.size()) {
            // Skipped on the last page, which has no right neighbour.
            fragment = mFragmentList.get(position + 1);
            fragment.seek(positionOffset);
        }

        // looking at the screen on the left
        if (position != 0) {
            fragment = mFragmentList.get(position - 1);
            fragment.seek(positionOffset);
        }
    }

    /**
     * This method will be invoked when a new page becomes selected. Animation is not
     * necessarily complete.
     *
     * @param position Position index of the new selected page.
     */
    @Override
    public void onPageSelected(final int position) {
    }

    /**
     * Called when the scroll state changes.
     *
     * @param state The new scroll state.
     * @see ViewPager#SCROLL_STATE_IDLE
     * @see ViewPager#SCROLL_STATE_DRAGGING
     * @see ViewPager#SCROLL_STATE_SETTLING
     */
    @Override
    public void onPageScrollStateChanged(final int state) {
    }
}
