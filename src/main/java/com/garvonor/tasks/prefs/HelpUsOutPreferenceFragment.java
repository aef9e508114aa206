package com.garvonor.tasks.prefs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.garvonor.tasks.App;
import com.garvonor.tasks.R;

public class HelpUsOutPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private Preference mFeedback;
    private Preference mRate;
    private Preference mGPlus;
    private Preference mFacebook;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_help_us_out);
        new Preferences(getActivity()).setupPreferenceFragment(this);

        // Each key must exist in pref_help_us_out, because findPreference returns null otherwise
        // and setting the listener would throw.
        mFeedback = findPreference("feedback");
        mFeedback.setOnPreferenceClickListener(this);

        mRate = findPreference("rate");
        mRate.setOnPreferenceClickListener(this);

        mGPlus = findPreference("gplus");
        mGPlus.setOnPreferenceClickListener(this);

        mFacebook = findPreference("facebook");
        mFacebook.setOnPreferenceClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        new Preferences(getActivity()).commitPreferenceFragment(this);
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        if (pref == mFeedback) {
            App.singleton.openSendFeedback(getActivity());
        } else if (pref == mRate) {
            // The store listing is found by this package id, so the rating link only points at
            // this app while the id matches its package.
            String pckg = "com.garvonor.tasks";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pckg));
            startActivity(intent);
        } else if (pref == mGPlus) {
            String url = "https://social-one.example/app-page";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else if (pref == mFacebook) {
            String url = "https://social-two.example/app-page";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
        // true is returned for every preference, including ones that match no branch.
        return true;
    }
}
