/*
 * Reads the "backgroundSyncInterval" setting, cancels any sync alarm already set, and sets a new
 * inexact repeating alarm when the interval is above zero. Both methods build the PendingIntent
 * from the same explicit intent, action and request code 0, so reconfigure finds and replaces the
 * earlier one.
 */
package com.garvonor.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.garvonor.tasks.prefs.Preferences;

/**
 * Schedules the repeating background sync alarm from the "backgroundSyncInterval" setting (in
 * milliseconds; -1 turns it off). The alarm fires BackgroundSyncReceiver.
 */
public class BackgroundSyncManager {
    public static final String DEFAULT_INTERVAL = "3600000";

    public static void reconfigure(Context context) {
        // The setting is stored as a string; the default "3600000" is one hour. Any value of 0 or
        // below leaves no alarm after the cancel below.
        long interval = Long.parseLong(new Preferences(context).getString("backgroundSyncInterval", DEFAULT_INTERVAL));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent current = getCurrentSyncPendingIntent(context);
        if (current != null) {
            // Both the alarm and the PendingIntent are cancelled, so getCurrentSyncPendingIntent
            // returns null afterwards unless a new one is set.
            alarms.cancel(current);
            current.cancel();
        }
        if (interval > 0) {
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, syncIntent(context), PendingIntent.FLAG_IMMUTABLE);
            // The first run comes one interval from now, not at once: with 3600000, about an hour
            // after reconfigure. Elapsed realtime counts from boot, including sleep, and the alarm
            // wakes the device.
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + interval, interval, pi);
        }
    }

    /** The scheduled sync's intent, or null when none is scheduled. */
    public static PendingIntent getCurrentSyncPendingIntent(Context context) {
        // FLAG_NO_CREATE returns the existing PendingIntent or null and never creates one.
        return PendingIntent.getBroadcast(context, 0, syncIntent(context),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Intent syncIntent(Context context) {
        return new Intent(context, BackgroundSyncReceiver.class).setAction(BackgroundSyncReceiver.ACTION_SYNC);
    }
}
