/*
 * Handles broadcasts from widgets, notifications, the sync process and device boot. Widget task
 * actions (complete, remove, undo remove, new) load the named account's cache and change one list.
 * A background thread then stamps the change time, saves the cache, reschedules reminders,
 * refreshes widgets and requests a background sync. Sync began and ended broadcasts reach only the
 * account currently shown in the UI, which reloads its cache after a successful sync. Quick-switch
 * actions edit per-widget preference files and redraw all widgets, and boot re-arms reminders, the
 * persistent notification and repeating tasks.
 */
package com.garvonor.tasks;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.garvonor.tasks.prefs.Preferences;
import com.google.android.gms.analytics.HitBuilders;

import java.util.Date;

public class Receiver extends BroadcastReceiver {
	public static final String ACTION_OPEN_MAIN = "com.garvonor.actions.OPEN_MAIN";	
	
	public static final String ACTION_COMPLETE = "com.garvonor.tasks.actions.COMPLETE";
	public static final String ACTION_REMOVE = "com.garvonor.tasks.actions.REMOVE";
	public static final String ACTION_UNDO_REMOVE = "com.garvonor.tasks.actions.UNDO_REMOVE";
	public static final String ACTION_NEW = "com.garvonor.tasks.actions.NEW";
	
	public static final String ACTION_QUICK_SWITCH = "com.garvonor.tasks.actions.QUICK_SWITCH";
	public static final String ACTION_QUICK_SWITCH_TOGGLE = "com.garvonor.tasks.actions.QUICK_SWITCH_TOGGLE";

	public static final String ACTION_SYNC_BEGAN = "com.garvonor.tasks.actions.SYNC_BEGAN";
	public static final String ACTION_SYNC_ENDED = "com.garvonor.tasks.actions.SYNC_ENDED";
	
	public static final String EXTRA_ACCOUNT_NAME = "com.garvonor.tasks.extras.ACCOUNT_NAME";
	public static final String EXTRA_LIST_ID = "com.garvonor.tasks.extras.LIST_ID";
	public static final String EXTRA_TASK_ID = "com.garvonor.tasks.extras.TASK_ID";
	
	public static final String EXTRA_TITLE = "com.garvonor.tasks.extras.TITLE";
	
	public static final String EXTRA_QUICK_SWITCH_LIST_ID = "com.garvonor.tasks.extras.QUICK_SWITCH_LIST_ID";
	
	public static final String EXTRA_SUCCESS = "com.garvonor.tasks.extras.SUCCESS";
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onReceive(final Context context, Intent intent) {
		Preferences prefs = new Preferences(context);
		
		String action = intent.getAction();
		
		// Null when no account has been registered as the UI account in this process.
		Account currentAccount = UiAccount.get();
		
		if (ACTION_OPEN_MAIN.equals(action)) {
			Intent open = new Intent(context, MainActivity.class);
			open.putExtras(intent.getExtras());
			// NEW_TASK is required because this starts an activity from a receiver rather than
			// from an activity.
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	context.startActivity(open);
		} else if (ACTION_SYNC_BEGAN.equals(action)) {
			String email = intent.getStringExtra(EXTRA_ACCOUNT_NAME);
			
			// Sync broadcasts for any other account are ignored.
			if (currentAccount != null && email.equals(currentAccount.email)) {
				currentAccount.notifySyncBegin();	
			}
		} else if (ACTION_SYNC_ENDED.equals(action)) {
			String email = intent.getStringExtra(EXTRA_ACCOUNT_NAME);
			
			if (currentAccount != null && email.equals(currentAccount.email)) {
				boolean success = intent.getBooleanExtra(EXTRA_SUCCESS, false);
				
				// The cache is reloaded only after a successful sync; a failed sync keeps the data
				// already in memory.
				if (success)
					currentAccount.loadCached();
				
				currentAccount.notifySyncEnd(success);
			}
		} else if (ACTION_COMPLETE.equals(action)
				||
				ACTION_REMOVE.equals(action)
				||
				ACTION_UNDO_REMOVE.equals(action)
				||
				ACTION_NEW.equals(action)) {
			
			String accountId = intent.getStringExtra(EXTRA_ACCOUNT_NAME);
			String listId = intent.getStringExtra(EXTRA_LIST_ID);
			String taskId = intent.getStringExtra(EXTRA_TASK_ID);
			
			Log.d("", "Widget action - " + accountId + " - " + listId + " - " + taskId);
			
			// A separate Account instance is built from the name, apart from the UI's one, and its
			// changes reach other components through the saved cache.
			final Account account = new Account(accountId);
			account.loadCached();
			
			// Null data after loading the cache is treated as an unknown account, and nothing is
			// changed.
			if (account.data == null) {
				Log.e("", "No such account.");
				return;
			}
			
			ListData list = account.getList(listId);
			
			if (list == null) {
				Log.e("", "No such list.");
				return;
			}
			
			Log.d("", "List title = " + list.title);
				
			if (ACTION_NEW.equals(action)) {
				TaskData task = new TaskData();
				task.generateId();
				task.title = intent.getStringExtra(EXTRA_TITLE);
				task.list = list;
				task.createdDate = new Date();
				
				// With the preference unset a new task goes to position 0; setting
				// "newTasksOnBottom" appends it instead.
				if (!prefs.getBoolean("newTasksOnBottom", false)) {
					list.add(task, 0, null); // Add to top
				} else {
					list.add(task, null); // Add to bottom
				}
				App.singleton.tracker.send(new HitBuilders.EventBuilder()
			    .setCategory("widget_action")
			    .setAction("new_task")
			    .build());
			} else {
				
				// The task id from the extras is matched as a local id.
				TaskData task = list.getTaskByLocal(taskId);
				
				if (task == null) {
					Log.e("", "No such task.");
					return;
				}
				
				Log.d("", "TASK=" + task.title);
				
				if (ACTION_COMPLETE.equals(action)) {
					// Completion is toggled, so the same widget action also marks a completed task
					// as not completed.
					task.setCompleted(!task.completed);
					App.singleton.tracker.send(new HitBuilders.EventBuilder()
				    .setCategory("widget_action")
				    .setAction("complete")
				    .build());
				} else if (ACTION_REMOVE.equals(action)) {
					list.delete(task);
					
					// A full widget refresh is scheduled 4000 ms after a remove. setExact is used
					// from KitKat, where plain set may be deferred. The same request code and
					// intent are reused each time, so a later remove replaces the pending alarm.
					AlarmManager mgr = (AlarmManager) App.singleton.getSystemService(Context.ALARM_SERVICE);
					Intent i = new Intent(context, WidgetProvider.class);
					i.setAction(WidgetProvider.ACTION_UPDATE_ALL);
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						mgr.setExact(AlarmManager.RTC, System.currentTimeMillis() + 4000, PendingIntent.getBroadcast(context, 65314, i, 0));
					else
						mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 4000, PendingIntent.getBroadcast(context, 65314, i, 0));
					App.singleton.tracker.send(new HitBuilders.EventBuilder()
				    .setCategory("widget_action")
				    .setAction("remove")
				    .build());
				} else if (ACTION_UNDO_REMOVE.equals(action)) {
					list.undoDelete(task);
					App.singleton.tracker.send(new HitBuilders.EventBuilder()
				    .setCategory("widget_action")
				    .setAction("undo_remove")
				    .build());
				}
			}
			
			// Runs off the receiver's thread. The cache is saved before the widget refresh and
			// sync broadcasts are sent, so they go out only after the new data is written.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The change time is stamped just before saving, so the saved cache carries
					// it.
					account.data.changesTimestamp = System.currentTimeMillis();
					account.saveToCacheLocked();
					
					ReminderManager.setNextReminder();
					
					context.sendBroadcast(new Intent(context, WidgetProvider.class).setAction(WidgetProvider.ACTION_UPDATE_LIST));
					
					Intent i = new Intent(context, BackgroundSyncReceiver.class);
					i.setAction(BackgroundSyncReceiver.ACTION_SYNC);
					context.sendBroadcast(i);
				}		
			}).start();
		} else if (ACTION_QUICK_SWITCH_TOGGLE.equals(action)) {
			Bundle bundle = intent.getExtras();
			// -1 marks a missing widget id; such broadcasts are rejected.
			int widgetId = bundle.getInt(WidgetProvider.EXTRA_WIDGET_ID, -1);
			
			if (widgetId == -1) {
				Log.e("Receiver", "Invalid widget ID");
				return;
			} else {
				// Each widget has its own preferences file named after its id, opened in
				// multi-process mode so the commit is visible across processes.
				SharedPreferences prefs2 = context.getSharedPreferences("widget_" + widgetId, Context.MODE_MULTI_PROCESS);
				
				@SuppressWarnings("unused")
				String accountId = prefs2.getString("widgetAccount", null);
				boolean shown = prefs2.getBoolean("widgetQuickSwitchShown", false);
				
				SharedPreferences.Editor e = prefs2.edit();
				// Flips whether the widget shows its list chooser.
				e.putBoolean("widgetQuickSwitchShown", !shown);
				e.commit();
							
				context.sendBroadcast(new Intent(context, WidgetProvider.class).setAction(WidgetProvider.ACTION_UPDATE_ALL));
			}			
		} else if (ACTION_QUICK_SWITCH.equals(action)) {
			Bundle bundle = intent.getExtras();
			int widgetId = bundle.getInt(WidgetProvider.EXTRA_WIDGET_ID, -1);
			
			if (widgetId == -1) {
				Log.e("Receiver", "Invalid widget ID");
				return;
			} else {
				String listId = bundle.getString(EXTRA_QUICK_SWITCH_LIST_ID);
				
				SharedPreferences prefs2 = context.getSharedPreferences("widget_" + widgetId, Context.MODE_MULTI_PROCESS);
				
				SharedPreferences.Editor e = prefs2.edit();
				// Choosing a list stores it and hides the chooser in a single commit.
				e.putString("widgetList", listId);
				e.putBoolean("widgetQuickSwitchShown", false);
				e.commit();
							
				context.sendBroadcast(new Intent(context, WidgetProvider.class).setAction(WidgetProvider.ACTION_UPDATE_ALL));
			}
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			ReminderManager.setNextReminder();
			PersistentNotificationManager.reconfigure(context);
			RepeatingTasksManager.scheduleNextRepeat();
		}
	}
}
