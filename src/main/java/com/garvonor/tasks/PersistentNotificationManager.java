/*
 * Keeps one ongoing notification, under a fixed id, that summarizes incomplete tasks due today or
 * overdue across all Google accounts on the device. reconfigure reads the "persistentNotification"
 * preference, which defaults to on, and cancels the notification when it is off. Otherwise it
 * counts tasks from each account's cached data, with no network access, and posts a custom layout.
 * That layout's add button opens MainActivity with a new_task bundle and its options button opens
 * the general settings. Accounts whose cache does not load contribute nothing.
 */
package com.garvonor.tasks;

import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.garvonor.tasks.prefs.GeneralPreferenceFragment;
import com.garvonor.tasks.prefs.Preferences;
import com.garvonor.tasks.prefs.PreferencesActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PersistentNotificationManager {
	
	/**
	 * Calling this again replaces the current notification, because cancel and notify use the same
	 * id.
	 */
	public static void reconfigure(Context context) {
		Preferences prefs = new Preferences(context);
		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		boolean shouldShow = prefs.getBoolean("persistentNotification", true);
		
		if (!shouldShow) {
			mgr.cancel(65535);
			return;
		}
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		
		List<TaskData> todayTasks = getTasksForToday(context);
		
		int tasksToday = todayTasks.size();
		
		String title;
		String text;
		
		if (tasksToday == 0) {
			title = "No tasks today.";
			text = "Woo-hoo!";
		} else {
			int tasksExactlyToday = 0;
			int tasksOverdue = 0;
			
			Calendar today = Calendar.getInstance();
			
			// getTasksForToday returns only tasks due today or earlier, so any task not dated
			// today counts as overdue; for example, two tasks due today and one due yesterday give
			// "2 today, 1 overdue".
			for (TaskData task : todayTasks) {
				if (Utils.isDateEqual(task.dueDate, today)) {
					tasksExactlyToday++;
				} else {
					tasksOverdue++;
				}
			}
			
			title = "Tasks due today";
			text = tasksExactlyToday + " " + "today, " + tasksOverdue + " overdue";
		}
		
		builder.setContentTitle(title);
		builder.setContentText(text);
		// The content and add intents both target MainActivity and differ only in their extras,
		// which PendingIntent matching ignores; their different request codes keep them separate.
		builder.setContentIntent(PendingIntent.getActivity(context, -1, new Intent(context, MainActivity.class), 0));
		builder.setOngoing(true);
		builder.setSmallIcon(R.drawable.ic_stat_notification);
		
		Intent addIntent = new Intent(context, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("task_action", "new_task");
		addIntent.putExtra("bundle", bundle);
		PendingIntent addPendingIntent = PendingIntent.getActivity(context, -13, addIntent, 0);
		
		Intent settingsIntent = new Intent(context, PreferencesActivity.class);
		settingsIntent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, GeneralPreferenceFragment.class.getName());
		PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, -60616, settingsIntent, 0);
		
		Notification notif = builder.build();
		// The custom layout replaces the builder's standard view and, from Jelly Bean, also the
		// expanded view, so the title and text are set on it directly.
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.widget_persistent_notification);
		contentView.setTextViewText(android.support.design.R.id.title, title);
		contentView.setTextViewText(android.support.design.R.id.text, text);
		contentView.setOnClickPendingIntent(R.id.add, addPendingIntent);
		contentView.setOnClickPendingIntent(R.id.options, settingsPendingIntent);
		
		notif.contentView = contentView;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notif.bigContentView = contentView;
		
		mgr.notify(65535, notif);
	}
	
	/**
	 * Collects tasks that are valid, not completed, have a due date and sit in lists not being
	 * deleted, keeping those due today or earlier. A task due yesterday at 23:00 strips to
	 * yesterday's midnight, which is before today and so included; a task due tomorrow is skipped.
	 */
	private static List<TaskData> getTasksForToday(Context context) {
		List<TaskData> tasks = new ArrayList<TaskData>();
		
		List<Account> accounts = getAccounts(context);
		
		Calendar todayCal = Utils.stripTime(Calendar.getInstance());
		
		for (Account account : accounts) {
			if (account.loadCached()) {
				for (ListData list : account.data.lists) {
					if (list.deleting) continue;
					
					for (TaskData task : list.tasks) {
						if (!task.isValid()) continue;
						if (task.completed) continue;
						if (task.dueDate == null) continue;
						
						// compare calendar days between today and the due date
						if (task.dueDate.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR) && task.dueDate.get(Calendar.MONTH) == todayCal.get(Calendar.MONTH) && task.dueDate.get(Calendar.DAY_OF_MONTH) == todayCal.get(Calendar.DAY_OF_MONTH)) {
							tasks.add(task);
							continue;
						}
						
						// Both dates are stripped to midnight, so the time of day never makes a
						// task count as overdue.
						if (Utils.stripTime(task.dueDate).before(todayCal)) {
							tasks.add(task);
							continue;
						}
					}
				}
			}
		}
		
		return tasks;
	}
	
	
	
	/**
	 * Builds a new Account from each device account of type "com.google", using only its name.
	 */
	private static List<Account> getAccounts(Context context) {
		AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		ArrayList<Account> accounts = new ArrayList<Account>();
		
		for (android.accounts.Account googleAccount : accountManager.getAccountsByType("com.google")) {
			accounts.add(new Account(googleAccount.name));
		}
		
		return accounts;
	}
}
