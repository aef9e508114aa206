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

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** J27 and J28: reminders and repeating tasks, and the dates they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    @Rule
    public HostRule host = new HostRule();

    private Account account;
    private ListData list;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        account = host.syncedAccount();
        list = account.data.lists.get(0);
        alarms = shadowOf((AlarmManager) host.device.app.getSystemService(Context.ALARM_SERVICE));
    }

    private TaskData add(String title) {
        TaskData task = new TaskData();
        task.generateId();
        task.title = title;
        list.add(task);
        return task;
    }

    private static Calendar inMinutes(int minutes) {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, minutes);
        return at;
    }

    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return alarm;
        }
        return null;
    }

    @Test
    public void theEarliestFutureReminderIsShownAndTheNextOneSet() throws Exception {
        add("Call").reminderDate = inMinutes(120);
        TaskData pay = add("Pay");
        pay.reminderDate = inMinutes(60);
        add("Missed").reminderDate = inMinutes(-60);
        TaskData done = add("Done");
        done.reminderDate = inMinutes(30);
        done.completed = true;
        account.poke();

        ReminderManager.setNextReminder();
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(ReminderManager.AlarmReceiver.class);
        assertEquals(pay.reminderDate.getTimeInMillis(), alarm.triggerAtTime);

        pay.reminderDate = inMinutes(-1); // the time has come
        account.poke();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = (NotificationManager) host.device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(pay.localId.hashCode());
        assertEquals("Pay", shadowOf(shown).getContentTitle().toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("edit", open.getStringExtra("action"));
        assertEquals(pay.localId, open.getBundleExtra("bundle").getString("task.id"));
        assertEquals(list.tasks.get(0).reminderDate.getTimeInMillis(), alarmFor(ReminderManager.AlarmReceiver.class).triggerAtTime);
    }

    @Test
    public void completedRepeatingTasksComeBackOnTheirNextDate() throws Exception {
        TaskData water = add("Water plants");
        water.repeatType = TaskData.REPEAT_TYPE_DAILY;
        water.lastRepeatDate = inMinutes(-24 * 60);
        water.setCompleted(true);
        account.poke();
        RepeatingTasksManager.scheduleNextRepeat();
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(RepeatingTasksManager.AlarmReceiver.class);
        Calendar today = Utils.stripTime(Calendar.getInstance());
        assertEquals(today.getTimeInMillis(), alarm.triggerAtTime);

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        TaskData back = account.data.lists.get(0).getTaskByLocalLocked(water.localId);
        assertFalse(back.completed);
        assertEquals(today.getTimeInMillis(), back.dueDate.getTimeInMillis());
    }

    private static Calendar day(int year, int month, int day) {
        return new GregorianCalendar(year, month, day, 15, 30);
    }

    private static String next(Calendar last, int type, int mask, int monthDay) {
        Calendar next = RepeatingTasksManager.getNextRepeat(last, type, mask, monthDay);
        return next == null ? null : String.format("%d-%02d-%02d %02d:%02d", next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1,
                next.get(Calendar.DAY_OF_MONTH), next.get(Calendar.HOUR_OF_DAY), next.get(Calendar.MINUTE));
    }

    @Test
    public void nextRepeatDates() {
        assertEquals("2027-02-01 00:00", next(day(2027, Calendar.JANUARY, 31), TaskData.REPEAT_TYPE_DAILY, 0, 0));
        // 2027-01-05 is a Tuesday: the next of Monday and Thursday is the 7th.
        int monThu = TaskData.REPEAT_WEEKLY_MON | TaskData.REPEAT_WEEKLY_THU;
        assertEquals("2027-01-07 00:00", next(day(2027, Calendar.JANUARY, 5), TaskData.REPEAT_TYPE_WEEKLY, monThu, 0));
        assertEquals("2027-01-11 00:00", next(day(2027, Calendar.JANUARY, 7), TaskData.REPEAT_TYPE_WEEKLY, monThu, 0));
        assertNull(next(day(2027, Calendar.JANUARY, 5), TaskData.REPEAT_TYPE_WEEKLY, 0, 0));
        assertEquals("2027-01-15 00:00", next(day(2027, Calendar.JANUARY, 10), TaskData.REPEAT_TYPE_MONTHLY, 0, 15));
        assertEquals("2027-02-15 00:00", next(day(2027, Calendar.JANUARY, 15), TaskData.REPEAT_TYPE_MONTHLY, 0, 15));
        assertEquals("2027-02-28 00:00", next(day(2027, Calendar.JANUARY, 31), TaskData.REPEAT_TYPE_MONTHLY, 0, 31));
        assertEquals("2027-03-31 00:00", next(day(2027, Calendar.FEBRUARY, 28), TaskData.REPEAT_TYPE_MONTHLY, 0, 31));
        assertNull(next(day(2027, Calendar.JANUARY, 10), TaskData.REPEAT_TYPE_MONTHLY, 0, 0));
        assertEquals("2029-02-28 00:00", next(day(2028, Calendar.FEBRUARY, 29), TaskData.REPEAT_TYPE_YEARLY, 0, 0));
        assertNull(next(day(2027, Calendar.JANUARY, 10), TaskData.REPEAT_TYPE_NONE, 0, 0));
    }
}
