/*
 * Tests ways into the app outside the task screen: the persistent notification, shared text, the
 * quick add dialog, voice actions and Receiver broadcasts. setUp syncs an account holding
 * Groceries with one task, Milk. Tests change the account's data or send intents, then check
 * either the shadow application's started activities, notifications and alarms, or a fresh Account
 * loaded from the cache, which is how data written elsewhere is seen. broadcast waits until the
 * account stops syncing and then runs the main looper, so the broadcast's effects have happened
 * before the checks.
 */
package com.garvonor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvonor.tasks.prefs.GeneralPreferenceFragment;
import com.garvonor.tasks.prefs.Preferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** J29 to J33: the persistent notification, shared text, quick add, voice actions and Receiver. */
@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    @Rule
    public HostRule host = new HostRule();

    private Account account;
    private String groceries;

    @Before
    public void setUp() {
        groceries = host.device.server.tasks.addList(HostRule.EMAIL, "Groceries");
        host.device.server.tasks.addTask(HostRule.EMAIL, groceries, "Milk", null);
        account = host.syncedAccount();
    }

    /** The cached list, as the app's other processes and receivers see it. */
    private ListData cached(String title) {
        // A new Account for the same email reads the cache, not the test account's data in memory.
        Account fresh = new Account(HostRule.EMAIL);
        // A receiver may be writing the cache right now; read again until it is whole.
        HostRule.waitFor(fresh::loadCached);
        for (ListData list : fresh.data.lists) if (list.title.equals(title)) return list;
        throw new AssertionError("No list " + title);
    }

    private void broadcast(Intent intent) {
        // Addressed to Receiver by class, so only that receiver gets it.
        host.device.app.sendBroadcast(intent.setClass(host.device.app, Receiver.class));
        HostRule.waitFor(() -> !account.isSyncing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void j29ThePersistentNotificationCountsTodayAndOverdue() {
        ListData list = account.getList(groceries);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Milk becomes overdue with a due date of yesterday.
        list.tasks.get(0).dueDate = yesterday;
        TaskData today = new TaskData();
        today.generateId();
        today.title = "Bake";
        today.dueDate = Calendar.getInstance();
        list.add(today);
        account.poke();

        PersistentNotificationManager.reconfigure(host.device.app);
        NotificationManager manager = (NotificationManager) host.device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(65535);
        // Builds the notification's remote layout into a real view so its text can be read and its
        // buttons clicked.
        View content = shown.contentView.apply(host.device.app, new FrameLayout(host.device.app));
        // Milk due yesterday and Bake due today give one of each.
        assertEquals("1 today, 1 overdue", ((TextView) content.findViewById(R.id.text)).getText().toString());
        content.findViewById(R.id.add).performClick();
        Intent add = shadowOf(host.device.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("new_task", add.getBundleExtra("bundle").getString("task_action"));
        content.findViewById(R.id.options).performClick();
        Intent options = shadowOf(host.device.app).getNextStartedActivity();
        assertEquals(GeneralPreferenceFragment.class.getName(), options.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));

        // commit writes at once, so the next reconfigure sees the notification turned off and
        // removes it.
        new Preferences(host.device.app).edit().putBoolean("persistentNotification", false).commit();
        PersistentNotificationManager.reconfigure(host.device.app);
        assertNull(shadowOf(manager).getNotification(65535));
    }

    @Test
    public void j30SharedTextBecomesATaskAtTheTop() {
        // Plain text arriving with this send action is taken as text to turn into a task.
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent("com.google.android.gm.action.AUTO_SEND")
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Reply to Ann")).setup().get();
        // MainActivity passes the text on to TasksActivity, which adds the task at the top of the
        // first list and then finishes.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TasksActivity.class.getName(), next.getComponent().getClassName());
        TasksActivity tasks = Robolectric.buildActivity(TasksActivity.class, next).setup().get();
        assertEquals("Reply to Ann", UiAccount.data().lists.get(0).tasks.get(0).title);
        assertTrue(tasks.isFinishing());
    }

    @Test
    public void j31QuickAddPutsTheTaskInTheList() {
        // The quick add dialog is given the account and the list that receives the task.
        NewTaskDialog dialog = Robolectric.buildActivity(NewTaskDialog.class, new Intent()
                .putExtra(Receiver.EXTRA_ACCOUNT_NAME, HostRule.EMAIL).putExtra(Receiver.EXTRA_LIST_ID, groceries)).setup().get();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shown.findViewById(R.id.new_task_title)).setText("Butter");
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        // Checked through the cache, which may be written after the dialog has finished.
        HostRule.waitFor(() -> "Butter".equals(cached("Groceries").tasks.get(0).title));
    }

    @Test
    public void j32VoiceActionsCreateAndAppendToLists() {
        // Creates a list named Party with one task for each item name.
        Robolectric.buildActivity(VoiceActionActivity.class, new Intent("com.google.android.gms.actions.CREATE_ITEM_LIST")
                .putExtra("com.google.android.gms.actions.extra.LIST_NAME", "Party")
                .putExtra("com.google.android.gms.actions.extra.ITEM_NAMES", new String[]{"Cake", "Balloons"})).setup();
        // Each voice action saves and asks for a background sync; the next one starts after it.
        host.waitForBackgroundSync();
        assertEquals(2, cached("Party").tasks.size());

        // The query grocer matches Groceries by part of its name, so Tea is appended after Milk.
        Robolectric.buildActivity(VoiceActionActivity.class, new Intent("com.google.android.gms.actions.APPEND_ITEM_LIST")
                .putExtra("com.google.android.gms.actions.extra.LIST_QUERY", "grocer")
                .putExtra("com.google.android.gms.actions.extra.ITEM_NAME", "Tea")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tea", cached("Groceries").tasks.get(1).title);
    }

    @Test
    public void j33ReceiverActions() {
        broadcast(new Intent(Receiver.ACTION_OPEN_MAIN).putExtra("action", "edit"));
        assertEquals(MainActivity.class.getName(), shadowOf(host.device.app).getNextStartedActivity().getComponent().getClassName());

        // Array elements let the anonymous listener record its calls, since it can only capture
        // effectively final locals.
        final boolean[] events = new boolean[2];
        account.addSyncListener(new Account.OnSyncListener() {
            @Override
            public void onSyncBegin() {
                events[0] = true;
            }

            @Override
            public void onSyncEnd(boolean modified) {
                events[1] = true;
            }
        });
        broadcast(new Intent(Receiver.ACTION_SYNC_BEGAN).putExtra(Receiver.EXTRA_ACCOUNT_NAME, HostRule.EMAIL));
        broadcast(new Intent(Receiver.ACTION_SYNC_ENDED).putExtra(Receiver.EXTRA_ACCOUNT_NAME, HostRule.EMAIL).putExtra(Receiver.EXTRA_SUCCESS, true));
        // Both broadcasts must reach the account's listener, the begin and then the end.
        assertTrue(events[0] && events[1]);

        account.getList(groceries).tasks.get(0).reminderDate = Calendar.getInstance();
        // A reminder one hour ahead gives the boot broadcast something to schedule.
        account.getList(groceries).tasks.get(0).reminderDate.add(Calendar.HOUR, 1);
        account.poke();
        // After a boot the reminders are scheduled again, so an alarm must be pending.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf((android.app.AlarmManager) host.device.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
