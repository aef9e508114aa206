/*
 * Runs reminders and repeating tasks end to end against the host rule's local server. setUp gives
 * each test an account synced once, its first list and the alarm manager's shadow. Tasks are added
 * straight to that list, edited and saved in a real TaskEditActivity through save, and then the
 * scheduled alarm's PendingIntent is fired by hand so its receiver runs on the main looper. After
 * syncs, tasks are looked up again through current, and serverStatus reads the server's copy by
 * title; the last test calls getNextRepeat directly and prints its dates as text.
 */
package com.garvonor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.api.services.tasks.model.Task;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.function.Consumer;

/** J27 and J28: reminders and repeating tasks, and the dates they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    /**
     * Must be a rule so that its before and after wrap each test; setUp already uses host.device.
     */
    @Rule
    public HostRule host = new HostRule();

    private Account account;
    private ListData list;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // Relies on the first sync having loaded at least one list.
        account = host.syncedAccount();
        list = account.data.lists.get(0);
        alarms = shadowOf((AlarmManager) host.device.app.getSystemService(Context.ALARM_SERVICE));
    }

    private TaskData add(String title) {
        TaskData task = new TaskData();
        task.generateId();
        task.title = title;
        task.createdDate = new Date(); // new here, not yet on the server
        list.add(task);
        return task;
    }

    private static Calendar inMinutes(int minutes) {
        // Negative minutes give a past time; -60 is an hour ago.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        return at;
    }

    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matches on the receiver class named by the PendingIntent's saved Intent; the first
            // match is returned, and null if none is scheduled.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        return null;
    }

    private void save(TaskData task, Consumer<TaskEditActivity> edits) {
        // The extras pick the list and task to edit; setup takes the activity to resumed.
        ActivityController<TaskEditActivity> controller = Robolectric.buildActivity(TaskEditActivity.class, new Intent()
                .putExtra("task.list.id", list.localId).putExtra("task.id", task.localId)).setup();
        edits.accept(controller.get());
        // Saves through the menu item, then walks the activity through pause, stop and destroy as
        // leaving it would.
        shadowOf(controller.get()).clickMenuItem(R.id.action_saveedit);
        controller.pause().stop().destroy();
    }

    /** The task as the app holds it now: a finished sync reloads the account's data. */
    private TaskData current(TaskData task) {
        // Looks the task up by its localId in the app's data as it stands now.
        return account.data.getListByLocalLocked(list.localId).getTaskByLocalLocked(task.localId);
    }

    private String serverStatus(TaskData task) {
        // Matches by title, so the titles within one test must differ; null when the server has no
        // such task.
        for (Task remote : host.device.server.tasks.getTasks(HostRule.EMAIL, list.id)) {
            if (remote.getTitle().equals(task.title)) return remote.getStatus();
        }
        return null;
    }

    @Test
    public void aReminderSetInTheEditorIsShownAndTheNextOneSet() throws Exception {
        // The reminders unlock is bought through the store path before any reminder is set.
        host.buy("reminders");
        // 2 * 24 * 60 = 2880 minutes, two days ahead.
        add("Call").reminderDate = inMinutes(2 * 24 * 60);
        TaskData pay = add("Pay");
        add("Missed").reminderDate = inMinutes(-60);
        TaskData done = add("Done");
        done.reminderDate = inMinutes(30);
        done.completed = true;
        account.poke();
        // Schedules before the editor is opened, so the assertion below shows the save moving the
        // alarm.
        ReminderManager.setNextReminder();

        // Ticked with no due date, the reminder is for this time tomorrow: earlier than Call's.
        save(pay, editor -> ((CheckBox) editor.findViewById(R.id.check_task_reminder)).setChecked(true));
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(ReminderManager.AlarmReceiver.class);
        // Pay's reminder, a day ahead, wins over Done's at 30 minutes because Done is completed,
        // and over Missed because Missed is past.
        assertEquals(pay.reminderDate.getTimeInMillis(), alarm.triggerAtTime);

        pay.reminderDate = inMinutes(-1); // the time has come
        account.poke();
        // Fires the alarm's intent; idle lets the receiver's work on the main looper run.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) host.device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's id is the hash code of the task's localId.
        Notification shown = shadowOf(notifications).getNotification(pay.localId.hashCode());
        assertEquals("Pay", shadowOf(shown).getContentTitle().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // Tapping the notification opens MainActivity to edit this task, named in the "bundle"
        // extra.
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("edit", open.getStringExtra("action"));
        assertEquals(pay.localId, open.getBundleExtra("bundle").getString("task.id"));
        // Once Pay is shown, the next alarm moves on to the reminder of the task at the front of
        // the list.
        assertEquals(list.tasks.get(0).reminderDate.getTimeInMillis(), alarmFor(ReminderManager.AlarmReceiver.class).triggerAtTime);
    }

    @Test
    public void aDailyRepeatSavedInTheEditorComesBackAtMidnightGmtOfItsNextDate() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is swapped and restored in finally, so that other tests keep theirs;
        // this one checks a due date stored at midnight GMT rather than midnight in the local
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            TaskData water = add("Water plants");
            TaskData bob = add("Call Bob");
            bob.setCompleted(true);
            account.poke();
            // Sets a daily repeat and ticks completed in the editor, then saves.
            save(water, editor -> {
                ((Spinner) editor.findViewById(R.id.spinner_repeat_type)).setSelection(TaskData.REPEAT_TYPE_DAILY);
                ((CheckBox) editor.findViewById(R.id.check_task_completed)).setChecked(true);
            });
            Calendar today = Utils.stripTime(Calendar.getInstance());
            Calendar tomorrow = (Calendar) today.clone();
            tomorrow.add(Calendar.DAY_OF_MONTH, 1);
            // The repeat alarm is set for the start of tomorrow, with today's time stripped.
            assertEquals(tomorrow.getTimeInMillis(), alarmFor(RepeatingTasksManager.AlarmReceiver.class).triggerAtTime);
            // Three seconds let delayed work run; waitFor then polls until the server holds the
            // task as completed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            HostRule.waitFor(() -> "completed".equals(serverStatus(water)));

            current(water).lastRepeatDate.add(Calendar.DAY_OF_MONTH, -1); // the day has come
            // With its last repeat date a day earlier, firing the alarm brings the task back.
            alarmFor(RepeatingTasksManager.AlarmReceiver.class).operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(current(water).completed);
            // Read in GMT: the due date falls on today's day of the month at hour 0.
            Calendar due = (Calendar) current(water).dueDate.clone();
            due.setTimeZone(TimeZone.getTimeZone("GMT"));
            assertEquals(today.get(Calendar.DAY_OF_MONTH), due.get(Calendar.DAY_OF_MONTH));
            assertEquals(0, due.get(Calendar.HOUR_OF_DAY));
            assertNull(alarmFor(RepeatingTasksManager.AlarmReceiver.class)); // none is left to come back
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The task's return must reach the server as well, as needsAction.
            HostRule.waitFor(() -> "needsAction".equals(serverStatus(water)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static Calendar day(int year, int month, int day) {
        // 15:30 is set so that the 00:00 in each result shows getNextRepeat clearing the time of
        // day.
        return new GregorianCalendar(year, month, day, 15, 30);
    }

    private static String next(Calendar last, int type, int mask, int monthDay) {
        Calendar next = RepeatingTasksManager.getNextRepeat(last, type, mask, monthDay);
        // Calendar months count from 0, hence the +1; a null result passes through as null.
        return next == null ? null : String.format("%d-%02d-%02d %02d:%02d", next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1,
                next.get(Calendar.DAY_OF_MONTH), next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE));
    }

    @Test
    public void nextRepeatDates() {
        // Daily from 31 January crosses into February.
        assertEquals("2027-02-01 00:00", next(day(2027, Calendar.JANUARY, 31), TaskData.REPEAT_TYPE_DAILY, 0, 0));
        // 2027-01-05 is a Tuesday: the next of Monday and Thursday is the 7th.
        int monThu = TaskData.REPEAT_WEEKLY_MON | TaskData.REPEAT_WEEKLY_THU;
        assertEquals("2027-01-07 00:00", next(day(2027, Calendar.JANUARY, 5), TaskData.REPEAT_TYPE_WEEKLY, monThu, 0));
        // From Thursday the 7th, the next is Monday the 11th, so the day it starts on is not
        // counted.
        assertEquals("2027-01-11 00:00", next(day(2027, Calendar.JANUARY, 7), TaskData.REPEAT_TYPE_WEEKLY, monThu, 0));
        // A weekly repeat with no days in its mask has no next date.
        assertNull(next(day(2027, Calendar.JANUARY, 5), TaskData.REPEAT_TYPE_WEEKLY, 0, 0));
        // Monthly on the 15th: from the 10th it is the same month, and from the 15th itself it is
        // the next month.
        assertEquals("2027-01-15 00:00", next(day(2027, Calendar.JANUARY, 10), TaskData.REPEAT_TYPE_MONTHLY, 0, 15));
        assertEquals("2027-02-15 00:00", next(day(2027, Calendar.JANUARY, 15), TaskData.REPEAT_TYPE_MONTHLY, 0, 15));
        // Day 31 becomes 28 February in 2027, which has no 29th; from there the next is 31 March,
        // so the wanted day, not the last date, sets the day.
        assertEquals("2027-02-28 00:00", next(day(2027, Calendar.JANUARY, 31), TaskData.REPEAT_TYPE_MONTHLY, 0, 31));
        assertEquals("2027-03-31 00:00", next(day(2027, Calendar.FEBRUARY, 28), TaskData.REPEAT_TYPE_MONTHLY, 0, 31));
        // A monthly repeat with day 0 has no next date.
        assertNull(next(day(2027, Calendar.JANUARY, 10), TaskData.REPEAT_TYPE_MONTHLY, 0, 0));
        // Yearly from 29 February 2028 lands on 28 February 2029.
        assertEquals("2029-02-28 00:00", next(day(2028, Calendar.FEBRUARY, 29), TaskData.REPEAT_TYPE_YEARLY, 0, 0));
        assertNull(next(day(2027, Calendar.JANUARY, 10), TaskData.REPEAT_TYPE_NONE, 0, 0));
    }
}
