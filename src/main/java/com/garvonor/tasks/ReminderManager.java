/*
 * Scans every Google account on the device whose data UiAccount can load and picks the earliest
 * reminder after now among open, valid tasks. It sets one wall-clock wakeup alarm for that
 * reminder, carrying the account, list and task ids as extras. Every alarm uses request code 0 and
 * the same AlarmReceiver intent, so setting one replaces the one before and cancelling finds it.
 * When the alarm fires, AlarmReceiver loads that account's cache and posts a notification whose
 * tap opens the task for editing in MainActivity. It then calls setNextReminder, so the chain goes
 * on.
 */
package com.garvonor.tasks;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

/**
 * Keeps one alarm set at the earliest future reminder of the open tasks of every account with
 * cached data. When it fires, AlarmReceiver shows the reminder, which opens the task, and sets
 * the next alarm.
 */
public class ReminderManager {
    private static final String EXTRA_ACCOUNT = "account";
    /**
     * The same keys also name the ids in the bundle handed to MainActivity below.
     */
    private static final String EXTRA_LIST_ID = "task.list.id";
    private static final String EXTRA_TASK_ID = "task.id";

    public static void setNextReminder() {
        Context context = App.singleton;
        long now = System.currentTimeMillis();
        TaskData next = null;
        String nextAccount = null;
        for (android.accounts.Account googleAccount : AccountManager.get(context).getAccountsByType("com.google")) {
            // Accounts whose data cannot be loaded are skipped.
            Account account = UiAccount.getOrLoad(googleAccount.name);
            if (account == null) continue;
            // Tasks are read under the account's dataSync lock.
            synchronized (account.dataSync) {
                for (ListData list : account.data.lists) {
                    for (TaskData task : list.tasks) {
                        if (task.reminderDate == null || task.completed || !task.isValid()) continue;
                        long time = task.reminderDate.getTimeInMillis();
                        // Only times strictly after now count, and on a tie the first task found
                        // is kept. Example: reminders at now+5 min in one account and now+2 min in
                        // another give the now+2 min task.
                        if (time > now && (next == null || time < next.reminderDate.getTimeInMillis())) {
                            next = task;
                            nextAccount = account.email;
                        }
                    }
                }
            }
        }

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        if (next == null) {
            // Cancelling matches PendingIntents by intent, not extras, so this plain intent
            // cancels the alarm that was set with extras.
            alarms.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
            return;
        }
        intent.putExtra(EXTRA_ACCOUNT, nextAccount)
                .putExtra(EXTRA_LIST_ID, next.list.localId)
                .putExtra(EXTRA_TASK_ID, next.localId);
        // FLAG_UPDATE_CURRENT puts the new extras into the existing PendingIntent, and set on the
        // same PendingIntent replaces the pending alarm.
        alarms.set(AlarmManager.RTC_WAKEUP, next.reminderDate.getTimeInMillis(), PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /** Shows the reminder the alarm was set for, then sets the next one. */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Account account = new Account(intent.getStringExtra(EXTRA_ACCOUNT));
            String listId = intent.getStringExtra(EXTRA_LIST_ID);
            String taskId = intent.getStringExtra(EXTRA_TASK_ID);
            // If the cache cannot be loaded, no notification is shown, but the next reminder is
            // still set.
            if (account.loadCached()) {
                ListData list = account.data.getListByLocalLocked(listId);
                // The list or task may be gone, completed or invalid by the time the alarm fires;
                // in those cases nothing is shown.
                TaskData task = list == null ? null : list.getTaskByLocalLocked(taskId);
                if (task != null && !task.completed && task.isValid()) {
                    Bundle bundle = new Bundle();
                    bundle.putString(EXTRA_LIST_ID, listId);
                    bundle.putString(EXTRA_TASK_ID, taskId);
                    Intent open = new Intent(context, MainActivity.class)
                            .putExtra("account_id", account.email)
                            .putExtra("action", "edit")
                            .putExtra("bundle", bundle);
                    NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The task id's hash serves as both notification id and request code. A later
                    // reminder for the same task replaces its notification, and each task's open
                    // intent stays apart from other tasks'.
                    notifications.notify(taskId.hashCode(), new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_stat_notification)
                            .setContentTitle(task.title)
                            .setContentText(context.getString(R.string.reminder_text, list.title))
                            .setAutoCancel(true)
                            .setContentIntent(PendingIntent.getActivity(context, taskId.hashCode(), open,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                            .build());
                }
            }
            // This runs in every case, so a skipped or failed reminder does not stop later ones.
            setNextReminder();
        }
    }
}
