/*
 * Builds the tutorial as six pager pages, each a TutorialFragment given its layout through a
 * "layoutRes" argument and an animation listener, and hands the list to a
 * TutorialSlidePagerAdapter. The listeners run later, when each page's view is inflated. The
 * adapter seeks the animators they add to a page's list as the user scrolls, while view animations
 * they start play on their own. Finishing through the menu or the last page's button opens
 * MainActivity unless the "finishAfter" extra was true.
 */
package com.garvonor.tasks.tutorial;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;

import com.garvonor.tasks.App;
import com.garvonor.tasks.MainActivity;
import com.garvonor.tasks.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the tutorial pages in a pager and then moves on to the main screen.
 */
public class TutorialActivity extends ActionBarActivity
        implements TutorialEndFragment.Listener {

    private ViewPager mViewPager = null;
    /**
     * Also serves as the page-change listener that drives the animations, so it holds the same
     * fragment list the pager shows.
     */
    private TutorialSlidePagerAdapter mTutorialSlidePagerAdapter = null;

    /**
     * Filled by initializeScreenDimensions in onCreate and read by the first page's listener as
     * the start offset of its slide-in animators.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * When true, leaving the tutorial only finishes this activity instead of also starting
     * MainActivity; it stays false when the intent has no extras or no such key.
     */
    private boolean mFinishAfter;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);
        // Must run before any page view is created, because the first page's listener reads
        // mScreenWidth; with a width of 0 the slide-in would go from 0 to 0 and not move.
        initializeScreenDimensions();

        final FragmentManager mFragmentManager = getSupportFragmentManager();

        mViewPager = (ViewPager) findViewById(R.id.tutorial_pager);
        Intent intent = getIntent();
        Bundle bundleData = intent.getExtras();
        // getExtras returns null when the intent carries no extras, so the field then keeps its
        // default of false.
        if(bundleData != null) {
            mFinishAfter = bundleData.getBoolean("finishAfter", false);
        }
        // Order in this list is the pager's page order and the index order the adapter uses when
        // seeking neighbouring pages.
        ArrayList<TutorialFragment> fragmentList = new ArrayList<>();

        // Setting up the various animations on tutorial fragments.
        TutorialFragment fragment;
        Bundle bundle;

        fragment = new TutorialFragment();
        fragment.setOnCreateAnimationListener(new TutorialFragment.OnCreateAnimationListener() {
            @Override
            public void onCreateAnimation(final ViewGroup viewGroup,
                                          final List<ValueAnimator> valueAnimatorList) {
                final View logoImage = viewGroup.findViewById(R.id.tutorial_1_tasks_logo_image);
                final View arrowImage = viewGroup.findViewById(R.id.tutorial_1_arrow_image);
                final View gmailImage = viewGroup.findViewById(R.id.tutorial_1_email_image);

                // Scale stays 0 until 95% of the animation fraction and only then grows to 1, so
                // the arrow pops in at the very end. The decelerating interpolator shapes the
                // fraction first: seeking to half of 500 ms gives 250 ms, fraction 0.5,
                // interpolated to 0.75, still below 0.95, so the arrow stays hidden.
                Keyframe kf0 = Keyframe.ofFloat(0f, 0f);
                Keyframe kf1 = Keyframe.ofFloat(0.95f, 0f);
                Keyframe kf2 = Keyframe.ofFloat(1f, 1f);
                PropertyValuesHolder pvhSX = PropertyValuesHolder.ofKeyframe("scaleX", kf0, kf1, kf2);
                // setDuration returns the animator itself, which lets it be chained and stored;
                // the adapter's seek scales this 500 ms by the scroll offset.
                final ValueAnimator arrowScaleX = ObjectAnimator.ofPropertyValuesHolder(arrowImage,
                        pvhSX).setDuration(500);

                arrowScaleX.setInterpolator(new DecelerateInterpolator());

                // The same keyframes are reused for Y so the arrow grows evenly in both
                // directions.
                PropertyValuesHolder pvhSY = PropertyValuesHolder.ofKeyframe("scaleY", kf0, kf1, kf2);
                final ValueAnimator arrowScaleY = ObjectAnimator.ofPropertyValuesHolder(arrowImage,
                        pvhSY).setDuration(500);
                arrowScaleY.setInterpolator(new DecelerateInterpolator());

                // Moves the logo from one screen width left of its layout position back to that
                // position.
                final ValueAnimator logoTranslate = ObjectAnimator.ofFloat(logoImage,
                        "translationX", new float[] {-mScreenWidth, 0})
                                .setDuration(500);

                final ValueAnimator gmailTranslate = ObjectAnimator.ofFloat(gmailImage,
                        "translationX", new float[] {-mScreenWidth, 0})
                                .setDuration(500);

                // Only animators added to this list follow the scroll; nothing here starts them,
                // so they move only when the adapter seeks them.
                valueAnimatorList.add(arrowScaleX);
                valueAnimatorList.add(arrowScaleY);
                valueAnimatorList.add(logoTranslate);
                valueAnimatorList.add(gmailTranslate);
            }
        });

        bundle = new Bundle();
        bundle.putInt("layoutRes", R.layout.tutorial_1);
        fragment.setArguments(bundle);
        fragmentList.add(fragment);

        App singleton = App.singleton;

        fragment = new TutorialFragment();
        fragment.setOnCreateAnimationListener(new TutorialFragment.OnCreateAnimationListener() {
            @Override
            public void onCreateAnimation(final ViewGroup viewGroup,
                                          final List<ValueAnimator> valueAnimatorList) {
                final View friendImage = viewGroup.findViewById(R.id.tutorial_3_secondmouse_image);

                Keyframe kf0 = Keyframe.ofFloat(0f, 0f);
                // Same pop-in as the first page's arrow but starting at 90%, so this image appears
                // a little earlier in the scroll.
                Keyframe kf1 = Keyframe.ofFloat(0.9f, 0f);
                Keyframe kf2 = Keyframe.ofFloat(1f, 1f);
                PropertyValuesHolder pvhSX = PropertyValuesHolder.ofKeyframe("scaleX", kf0, kf1, kf2);
                final ValueAnimator arrowScaleX = ObjectAnimator.ofPropertyValuesHolder(friendImage,
                        pvhSX).setDuration(500);

                arrowScaleX.setInterpolator(new DecelerateInterpolator());

                PropertyValuesHolder pvhSY = PropertyValuesHolder.ofKeyframe("scaleY", kf0, kf1, kf2);
                final ValueAnimator arrowScaleY = ObjectAnimator.ofPropertyValuesHolder(friendImage,
                        pvhSY).setDuration(500);
                arrowScaleY.setInterpolator(new DecelerateInterpolator());

                valueAnimatorList.add(arrowScaleX);
                valueAnimatorList.add(arrowScaleY);
            }
        });

        bundle = new Bundle();
        bundle.putInt("layoutRes", R.layout.tutorial_3);
        fragment.setArguments(bundle);
        fragmentList.add(fragment);

        fragment = new TutorialFragment();
        // A page with an empty listener adds no animators, so the adapter's seek calls on it do
        // nothing.
        fragment.setOnCreateAnimationListener(new TutorialFragment.OnCreateAnimationListener() {
            @Override
            public void onCreateAnimation(final ViewGroup viewGroup,
                                          final List<ValueAnimator> valueAnimatorList) {
            }
        });

        bundle = new Bundle();
        bundle.putInt("layoutRes", R.layout.tutorial_4);
        fragment.setArguments(bundle);
        fragmentList.add(fragment);

        fragment = new TutorialFragment();
        fragment.setOnCreateAnimationListener(new TutorialFragment.OnCreateAnimationListener() {
            @Override
            public void onCreateAnimation(final ViewGroup viewGroup,
                                          final List<ValueAnimator> valueAnimatorList) {
            }
        });

        bundle = new Bundle();
        bundle.putInt("layoutRes", R.layout.tutorial_5);
        fragment.setArguments(bundle);
        fragmentList.add(fragment);

        fragment = new TutorialFragment();
        fragment.setOnCreateAnimationListener(new TutorialFragment.OnCreateAnimationListener() {
            @Override
            public void onCreateAnimation(final ViewGroup viewGroup,
                                          final List<ValueAnimator> valueAnimatorList) {
                final View touchImage = viewGroup.findViewById(R.id.tutorial_6_touch_image);
                final View editImage = viewGroup.findViewById(R.id.tutorial_6_edit_image);

                // View animations started here run by themselves once the page view is inflated
                // and are not in the seek list, so scrolling does not control them. With every
                // page kept alive by the offscreen limit, they can start before the page is shown.
                Animation blinkAnimation = AnimationUtils.loadAnimation(TutorialActivity.this,
                        R.anim.blink_anim);
                touchImage.startAnimation(blinkAnimation);

                blinkAnimation = AnimationUtils.loadAnimation(TutorialActivity.this,
                        R.anim.blink_slow_anim);
                editImage.startAnimation(blinkAnimation);
            }
        });

        bundle = new Bundle();
        bundle.putInt("layoutRes", R.layout.tutorial_6);
        fragment.setArguments(bundle);
        fragmentList.add(fragment);

        // The last page is a TutorialEndFragment, whose button calls onGetStarted on this
        // activity; it fits in the list because it is a subclass of TutorialFragment.
        fragment = new TutorialEndFragment();
        fragment.setOnCreateAnimationListener(new TutorialFragment.OnCreateAnimationListener() {
            @Override
            public void onCreateAnimation(final ViewGroup viewGroup,
                                          final List<ValueAnimator> valueAnimatorList) {
                final View gesturesImage = viewGroup.findViewById(R.id.tutorial_7_gestures_image);

                Animation shakeAnimation = AnimationUtils.loadAnimation(TutorialActivity.this,
                        R.anim.shake_anim);
                gesturesImage.startAnimation(shakeAnimation);
            }
        });
        bundle = new Bundle();
        bundle.putInt("layoutRes", R.layout.tutorial_7);
        fragment.setArguments(bundle);
        fragmentList.add(fragment);

        mTutorialSlidePagerAdapter = new TutorialSlidePagerAdapter(mFragmentManager, fragmentList);
        mViewPager.setAdapter(mTutorialSlidePagerAdapter);

        // We want to keep all fragments' views alive. This should allow animations to run smoothly.
        mViewPager.setOffscreenPageLimit(fragmentList.size());

        // The indicator draws one dot per page of the pager it is bound to.
        final CirclePageIndicator welcomeIndicator
                = (CirclePageIndicator) findViewById(R.id.tutorial_pager_indicator);
        welcomeIndicator.setViewPager(mViewPager);
        welcomeIndicator.setFillColor(0xffcc6925);
        welcomeIndicator.setPageColor(Color.GRAY);
        welcomeIndicator.setRadius(15);
        // The indicator takes over the pager's page-change callbacks, so the adapter is registered
        // through it to still receive onPageScrolled and seek the pages' animations.
        welcomeIndicator.setOnPageChangeListener(mTutorialSlidePagerAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tutorial, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Leaves the tutorial the same way onGetStarted does.
        if (item.getItemId() == R.id.action_done) {
            if(!mFinishAfter) {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeScreenDimensions() {
        final Display display = getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        // getSize fills the display size in pixels; the width becomes the off-screen distance for
        // the slide-in animators.
        display.getSize(size);
        mScreenWidth = size.x;
        mScreenHeight = size.y;
    }

    @Override
    public void onGetStarted() {
        // Opening MainActivity is skipped when the tutorial was started with finishAfter, so only
        // this activity closes.
        if(!mFinishAfter) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
