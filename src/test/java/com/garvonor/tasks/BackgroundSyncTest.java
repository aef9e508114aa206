/*
 * Drives background sync three ways and checks the result through the cached account data or the
 * stored sync status. It covers the repeating alarm set from the backgroundSyncInterval setting,
 * the receiver's sync action for an account missing from the device, and the platform's sync
 * adapter.
 */
package com.garvonor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.garvonor.tasks.prefs.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** J6: the background sync alarm and its receiver, and the platform's sync adapter. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
    @Rule
    public HostRule host = new HostRule();

    /**
     * True only when the cache loads and holds exactly two lists with Groceries second, which is
     * the list the test adds on the server after the one the account already had.
     */
    private boolean cacheHasGroceries() {
        Account cached = new Account(HostRule.EMAIL);
        return cached.loadCached() && cached.data.lists.size() == 2 && "Groceries".equals(cached.data.lists.get(1).title);
    }

    @Test
    public void theAlarmSyncsInTheBackgroundAndRecordsIt() throws Exception {
        host.useAccount();
        host.device.server.tasks.addList(HostRule.EMAIL, "Groceries");
        Preferences prefs = new Preferences(host.device.app);
        // The interval is stored as text in milliseconds; 900000 ms is fifteen minutes.
        prefs.edit().putString("backgroundSyncInterval", "900000").commit();
        BackgroundSyncManager.reconfigure(host.device.app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.device.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(900000, alarm.getIntervalMs());
        // The scheduled alarm must fire the same pending intent that the manager reports as
        // current.
        assertEquals(BackgroundSyncManager.getCurrentSyncPendingIntent(host.device.app), alarm.operation);

        // Sending the operation runs the same sync that the alarm would start.
        alarm.operation.send();
        host.waitForBackgroundSync();
        assertTrue(cacheHasGroceries());

        // The value -1 turns background sync off, after which the manager reports no current
        // pending intent.
        prefs.edit().putString("backgroundSyncInterval", "-1").commit();
        BackgroundSyncManager.reconfigure(host.device.app);
        assertNull(BackgroundSyncManager.getCurrentSyncPendingIntent(host.device.app));
    }

    @Test
    public void anAccountGoneFromTheDeviceFailsItsSync() {
        new Preferences(host.device.app).edit().putString("account.name", "gone@example.com").commit();
        host.device.app.sendBroadcast(new Intent(host.device.app, BackgroundSyncReceiver.class).setAction("com.garvonor.tasks.actions.SYNC"));
        Preferences prefs = new Preferences(host.device.app);
        // The time is recorded even for a failed attempt, so it marks that the attempt finished.
        // The success flag defaults to true in this read, so only a stored false passes.
        HostRule.waitFor(() -> prefs.getLong("lastBackgroundSyncTime", 0) > 0);
        assertFalse(prefs.getBoolean("lastBackgroundSyncSuccess", true));
    }

    @Test
    public void thePlatformsSyncAdapterSyncsTheAccount() {
        host.useAccount();
        host.device.server.tasks.addList(HostRule.EMAIL, "Groceries");
        SyncService service = org.robolectric.Robolectric.setupService(SyncService.class);
        assertNotNull(service.onBind(null));
        // The authority matches PreferenceProvider's. The sync completes with a null provider
        // client.
        new SyncAdapter(host.device.app, true).onPerformSync(new android.accounts.Account(HostRule.EMAIL, "com.google"),
                new Bundle(), "com.garvonor.tasks.prefs", null, new SyncResult());
        assertTrue(cacheHasGroceries());
    }
}
