/*
 * Shows one tutorial page: onCreateView inflates the layout named by the "layoutRes" argument and
 * passes the root view and this page's animator list to the listener, which fills the list. seek
 * then moves every animator in that list to the same fraction of its own duration without starting
 * it.
 */
package com.garvonor.tasks.tutorial;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment implementing the animation of one tutorial page.
 *
 */
public class TutorialFragment extends Fragment {
    public interface OnCreateAnimationListener {
        void onCreateAnimation(final ViewGroup viewGroup,
                               final List<ValueAnimator> valueAnimatorList);
    }

    private static final String TAG = TutorialFragment.class.getSimpleName();

    /**
     * Must be set before the view is created; it is held only in this field, so an instance
     * created without the setter gets no animations.
     */
    private OnCreateAnimationListener mListener;
    private int mLayoutRes;
    /**
     * Empty until onCreateView runs the listener, so calling seek before then does nothing.
     */
    private List<ValueAnimator> mValueAnimatorList = new ArrayList<>();

    public TutorialFragment() {
    }

    /**
     * Seeks this page's animations to the given fraction of completion.
     * @param percentage the fraction, from 0 to 1.
     */
    public void seek(final double percentage) {
        for (final ValueAnimator valueAnimator : mValueAnimatorList) {
            // A 500 ms animator seeked to 0.3 is set to 150 ms; the cast truncates toward zero.
            valueAnimator.setCurrentPlayTime((long) (valueAnimator.getDuration() * percentage));
        }
    }

    public void setOnCreateAnimationListener(final OnCreateAnimationListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final Bundle arguments = getArguments();
        // Arguments must be set before the view is created; getArguments returns null when none
        // were set.
        mLayoutRes = arguments.getInt("layoutRes");
        final ViewGroup rootView = (ViewGroup) inflater.inflate(mLayoutRes, container, false);
        if (mListener != null) {
            mListener.onCreateAnimation(rootView, mValueAnimatorList);
        }
        return rootView;
    }
}
