package com.garvonor.tasks.prefs;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.garvonor.tasks.CalendarSyncManager;
import com.garvonor.tasks.PersistentNotificationManager;
import com.garvonor.tasks.R;
import com.garvonor.tasks.WidgetProvider;

/**
 * General settings: how tasks look and behave, the persistent notification and the themes.
 */
public class GeneralPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private Preference mThemes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
        new Preferences(getActivity()).setupPreferenceFragment(this);

        mThemes = findPreference("themes");
        mThemes.setOnPreferenceClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Preferences prefs = new Preferences(getActivity());
        prefs.commitPreferenceFragment(this);
        // Runs after the commit, so the notification, the calendar and the widgets show the
        // stored settings. Turning calendar sync off takes the app's events out of the calendar.
        PersistentNotificationManager.reconfigure(getActivity());
        if (prefs.getBoolean("calendarSync", false)) {
            CalendarSyncManager.syncCalendar();
        } else {
            CalendarSyncManager.purgeCalendars();
        }
        getActivity().sendBroadcast(new Intent(getActivity(), WidgetProvider.class).setAction(WidgetProvider.ACTION_UPDATE_ALL));
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == mThemes) {
            startActivity(new Intent(getActivity(), ThemesActivity.class));
        }
        return true;
    }
}
