/*
 * Shows sync diagnostics and lets the user act on them. On resume it fills summaries with the last
 * background sync and last sync times and their outcomes, read from the Preferences store. It also
 * shows whether BackgroundSyncManager currently holds a sync PendingIntent. Clicks can fire a sync
 * broadcast, rebuild the schedule or open a sync log report. Stored checkbox and list values are
 * loaded into the screen in onCreate and written back in onPause.
 */
package com.garvonor.tasks.prefs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.garvonor.tasks.BackgroundSyncManager;
import com.garvonor.tasks.BackgroundSyncReceiver;
import com.garvonor.tasks.R;
import com.garvonor.tasks.Utils;
import com.garvonor.tasks.logs.SyncLogger;

public class DeveloperOptionsPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

    private Preference mTriggerSync;
    private Preference mLastBackgroundSync;
    private Preference mLastSync;
    private Preference mScheduledBackgroundSync;
    private Preference mSendSyncLog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_developer_options);
        new Preferences(getActivity()).setupPreferenceFragment(this);

        // findPreference returns null for a key that is not in pref_developer_options, so each key
        // here must exist there or the listener calls below throw.
        mTriggerSync = findPreference("triggerBackgroundSync");
        mTriggerSync.setOnPreferenceClickListener(this);
        mLastBackgroundSync = findPreference("lastBackgroundSync");
        mLastSync = findPreference("lastSync");
        mScheduledBackgroundSync = findPreference("scheduledBackgroundSync");
        mScheduledBackgroundSync.setOnPreferenceClickListener(this);
        mSendSyncLog = findPreference("sendSyncLog");
        mSendSyncLog.setOnPreferenceClickListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Summaries are refreshed on every resume, not once in onCreate, so that a sync that ran
        // while the screen was hidden shows up when the user returns.
        mLastBackgroundSync.setSummary(getSyncString("lastBackgroundSync", true));
        mLastSync.setSummary(getSyncString("lastSync", true));
        // A non-null PendingIntent is taken to mean a background sync is scheduled.
        PendingIntent pi = BackgroundSyncManager.getCurrentSyncPendingIntent(getActivity());
        mScheduledBackgroundSync.setSummary(pi != null ? "Yes" : "No");

    }

    @Override
    public void onPause() {
        super.onPause();
        new Preferences(getActivity()).commitPreferenceFragment(this);
    }

    /**
     * Reads the pair key+"Time" and key+"Success"; for example "lastSync" reads "lastSyncTime" and
     * "lastSyncSuccess". A time of 0 (the default when absent) yields "None"; otherwise the
     * relative time, plus ": Succeeded" or ": Failed" when hasSuccess is true.
     */
    private String getSyncString(String key, boolean hasSuccess) {
        Preferences p = new Preferences(getActivity());
        long time = p.getLong(key + "Time", 0);
        boolean success = p.getBoolean(key + "Success", false);
        return time == 0 ? "None" : Utils.timeAgo(time) +
                (hasSuccess ? (success ? ": Succeeded" : ": Failed") : "");
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Context context = getActivity();
        if (preference == mTriggerSync) {
            // Explicit broadcast aimed at BackgroundSyncReceiver with its ACTION_SYNC action, so a
            // sync starts on demand.
            Intent i = new Intent(context, BackgroundSyncReceiver.class);
            i.setAction(BackgroundSyncReceiver.ACTION_SYNC);
            context.sendBroadcast(i);
        } else if (preference == mScheduledBackgroundSync) {
            // The schedule is rebuilt first and the PendingIntent queried afterwards, so the
            // summary reflects the new state.
            BackgroundSyncManager.reconfigure(getActivity());
            PendingIntent pi = BackgroundSyncManager.getCurrentSyncPendingIntent(getActivity());
            mScheduledBackgroundSync.setSummary(pi != null ? "Yes" : "No");
        } else if (preference == mSendSyncLog) {
            context.startActivity(SyncLogger.getReportIntent());
        }
        // Returning true marks every click on these preferences as handled.
        return true;
    }
}
