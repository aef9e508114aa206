/*
 * Adds a get-started button to the last tutorial page. The base class inflates the layout and runs
 * the animation listener, then the button reports clicks to the hosting activity through Listener.
 */
package com.garvonor.tasks.tutorial;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garvonor.tasks.R;

/**
 * Last tutorial page; its button notifies the hosting activity.
 */
public class TutorialEndFragment extends TutorialFragment implements View.OnClickListener {
    public interface Listener {
        void onGetStarted();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        // The layout given as layoutRes must contain this button, since the click handler is
        // attached to it unconditionally.
        final Button getStartedButton = (Button) view.findViewById(R.id.tutorial_7_get_started);
        getStartedButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(final View v) {
        final Activity activity = getActivity();
        // An activity that does not implement Listener gets no callback, and the click is ignored.
        if (activity instanceof Listener) {
            ((Listener) activity).onGetStarted();
        }
    }
}
