/*
 * Screen for the sync intervals. It loads stored values and shows the label of the chosen entry as
 * the summary of three list preferences, keeping those summaries current as the user changes them.
 * On pause it saves the values and asks BackgroundSyncManager to reconfigure background sync.
 */
package com.garvonor.tasks.prefs;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.garvonor.tasks.BackgroundSyncManager;
import com.garvonor.tasks.R;
import com.garvonor.tasks.Utils;

public class SyncPreferencesFragment extends PreferenceFragment {
    private static final String TAG = "SyncPreferencesFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_sync);
        new Preferences(getActivity()).setupPreferenceFragment(this);

        bindListPreference("backgroundSyncInterval");
        bindListPreference("prioritySyncIntervalWifi");
        bindListPreference("prioritySyncIntervalMobile");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        new Preferences(getActivity()).commitPreferenceFragment(this);
        // Runs after the commit, so the store already holds the edited intervals when the schedule
        // is rebuilt.
        BackgroundSyncManager.reconfigure(getActivity());
    }

    /**
     * The summary is the entry label at the index of the value among the entry values. For
     * example, entryValues {"15","60"} with entries {"15 min","1 hour"} and value "60" give index
     * 1, so the summary is "1 hour".
     */
    private void bindListPreference(String prefKey) {
        final ListPreference pref = (ListPreference)findPreference(prefKey);
        pref.setSummary(pref.getEntries()[
                Utils.findInArray(pref.getValue(), pref.getEntryValues())]);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The listener runs before the preference stores the new value, so the summary is
                // computed from newValue rather than pref.getValue().
                pref.setSummary(pref.getEntries()[
                        Utils.findInArray(newValue, pref.getEntryValues())]);
                // Returning true accepts the change, so the preference saves newValue.
                return true;
            }
        });
    }
}
