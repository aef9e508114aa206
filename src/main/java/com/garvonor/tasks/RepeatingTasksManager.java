package com.garvonor.tasks;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Brings recurring tasks back. A recurring task that was completed (or deleted, which keeps it
 * hidden) is due again on its next repeat date; an alarm is kept at the earliest such date, and
 * when it fires every task that is due again returns uncompleted, with that date as its due date.
 */
public class RepeatingTasksManager {

    /**
     * The first date after last on which the repetition falls, at the start of that day, or null
     * when the repetition has none (no repetition, no weekday in the mask, or a day of the month
     * outside 1 to 31). A monthly day past the month's end falls on its last day.
     */
    public static Calendar getNextRepeat(Calendar last, int type, int weeklyMask, int monthlyDay) {
        Calendar next = Utils.stripTime(last);
        switch (type) {
            case TaskData.REPEAT_TYPE_DAILY:
                next.add(Calendar.DAY_OF_MONTH, 1);
                return next;
            case TaskData.REPEAT_TYPE_WEEKLY:
                for (int i = 0; i < 7; i++) {
                    next.add(Calendar.DAY_OF_MONTH, 1);
                    if ((weeklyMask & (1 << (next.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY))) != 0) return next;
                }
                return null;
            case TaskData.REPEAT_TYPE_MONTHLY:
                if (monthlyDay < 1 || monthlyDay > 31) return null;
                if (next.get(Calendar.DAY_OF_MONTH) >= Math.min(monthlyDay, next.getActualMaximum(Calendar.DAY_OF_MONTH))) {
                    next.set(Calendar.DAY_OF_MONTH, 1);
                    next.add(Calendar.MONTH, 1);
                }
                next.set(Calendar.DAY_OF_MONTH, Math.min(monthlyDay, next.getActualMaximum(Calendar.DAY_OF_MONTH)));
                return next;
            case TaskData.REPEAT_TYPE_YEARLY:
                next.add(Calendar.YEAR, 1);
                return next;
            default:
                return null;
        }
    }

    /** The date a finished recurring task comes back, or null while it is open or not recurring. */
    private static Calendar getComeback(TaskData task) {
        if (task.repeatType == TaskData.REPEAT_TYPE_NONE || task.lastRepeatDate == null) return null;
        if (!task.completed && task.deletedDate == null) return null;
        return getNextRepeat(task.lastRepeatDate, task.repeatType, task.repeatWeeklyMask, task.repeatMonthlyDay);
    }

    public static void scheduleNextRepeat() {
        Context context = App.singleton;
        Calendar earliest = null;
        for (android.accounts.Account googleAccount : AccountManager.get(context).getAccountsByType("com.google")) {
            Account account = UiAccount.getOrLoad(googleAccount.name);
            if (account == null) continue;
            synchronized (account.dataSync) {
                for (ListData list : account.data.lists) {
                    for (TaskData task : list.tasks) {
                        Calendar comeback = getComeback(task);
                        if (comeback != null && (earliest == null || comeback.before(earliest))) earliest = comeback;
                    }
                }
            }
        }
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (earliest == null) {
            alarms.cancel(pi);
        } else {
            alarms.set(AlarmManager.RTC_WAKEUP, earliest.getTimeInMillis(), pi);
        }
    }

    /** Brings back every recurring task whose date has come, saves, syncs soon and sets the next alarm. */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Calendar now = Calendar.getInstance();
            for (android.accounts.Account googleAccount : AccountManager.get(context).getAccountsByType("com.google")) {
                Account account = UiAccount.getOrLoad(googleAccount.name);
                if (account == null) continue;
                boolean changed = false;
                synchronized (account.dataSync) {
                    for (ListData list : account.data.lists) {
                        for (TaskData task : new ArrayList<TaskData>(list.tasks)) {
                            Calendar comeback = getComeback(task);
                            if (comeback == null || comeback.after(now)) continue;
                            task.setCompleted(false);
                            task.deletedDate = null;
                            task.hidden = false;
                            // Due dates are kept as midnight GMT of their day, as the editor sets them.
                            task.dueDate = new GregorianCalendar(comeback.get(Calendar.YEAR), comeback.get(Calendar.MONTH), comeback.get(Calendar.DAY_OF_MONTH));
                            task.dueDate.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                            task.dueDateModified = new Date();
                            task.lastRepeatDate = comeback;
                            changed = true;
                        }
                    }
                }
                if (changed && account == UiAccount.get()) UiAccount.poke();
                else if (changed) account.poke();
            }
            context.sendBroadcast(new Intent(context, WidgetProvider.class).setAction(WidgetProvider.ACTION_UPDATE_ALL));
            scheduleNextRepeat();
        }
    }
}
