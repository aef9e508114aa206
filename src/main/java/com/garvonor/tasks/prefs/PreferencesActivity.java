/*
 * Shows the settings headers from pref_headers and admits only the fragments listed below.
 */
package com.garvonor.tasks.prefs;

import android.preference.PreferenceActivity;

import com.garvonor.tasks.R;

import java.util.List;

/**
 * Settings, as headers that each open one fragment; EXTRA_SHOW_FRAGMENT opens one directly.
 */
public class PreferencesActivity extends PreferenceActivity {
    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity refuses any fragment name not accepted here, including one passed in
        // EXTRA_SHOW_FRAGMENT, so a new settings fragment must be added to this list to open.
        return GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || SyncPreferencesFragment.class.getName().equals(fragmentName)
                || HelpPreferenceFragment.class.getName().equals(fragmentName)
                || HelpUsOutPreferenceFragment.class.getName().equals(fragmentName)
                || DeveloperOptionsPreferenceFragment.class.getName().equals(fragmentName);
    }
}
