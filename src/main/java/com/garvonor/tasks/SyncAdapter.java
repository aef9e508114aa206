/*
 * Runs one background sync for a system account. It loads the app's cached Account under the same
 * name and authorizes it, then broadcasts sync-began to Receiver and a refresh to the widgets.
 * Next it runs CommandSync on this thread and broadcasts sync-ended with the command's success
 * flag. Finally it schedules a further widget refresh one second later.
 */
package com.garvonor.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.garvonor.tasks.commands.CommandBase;
import com.garvonor.tasks.commands.CommandSync;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
	private Context mContext;

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
	}

	@Override
	public void onPerformSync(android.accounts.Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		//  ACTUAL BACKGROUND SYNC
		Log.e("SyncAdapter", "Sync began.");
		// The framework account is matched to the app's own Account class by name.
		Account cAccount = new Account(account.name);
		cAccount.loadCached();
		cAccount.authorize(mContext);
		{
			Intent intent = new Intent(mContext, Receiver.class);
			intent.setAction(Receiver.ACTION_SYNC_BEGAN);
			intent.putExtra(Receiver.EXTRA_ACCOUNT_NAME, cAccount.email);
			mContext.sendBroadcast(intent);
		}
		{
			mContext.sendBroadcast(new Intent(mContext, WidgetProvider.class).setAction(WidgetProvider.ACTION_UPDATE_ALL));
		}

		// No handler is set, so execute runs here on the sync thread and its ReturnData supplies
		// the success flag for the ended broadcast.
		CommandSync commandSync = new CommandSync(null);
		commandSync.account = cAccount;
		commandSync.setHandler(null);
		CommandBase.ReturnData returnData = commandSync.execute();

		{
			Intent intent = new Intent(mContext, Receiver.class);
			intent.setAction(Receiver.ACTION_SYNC_ENDED);
			intent.putExtra(Receiver.EXTRA_ACCOUNT_NAME, cAccount.email);
			intent.putExtra(Receiver.EXTRA_SUCCESS, returnData.success);
			mContext.sendBroadcast(intent);
		}

		AlarmManager am = (AlarmManager) App.singleton.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(mContext, WidgetProvider.class);
		intent.setAction(WidgetProvider.ACTION_UPDATE_ALL);

		int type = AlarmManager.RTC;
		// Despite its name, this is an absolute wall-clock time one second from now, as RTC alarms
		// expect.
		long interval = System.currentTimeMillis() + 1000;
		// Reusing the same request code and intent yields the same PendingIntent, so a later sync
		// replaces any pending alarm rather than adding another.
		PendingIntent pi = PendingIntent.getBroadcast(mContext, 65315, intent, 0);

		// From KitKat on, set() may be deferred by the system, so setExact keeps the one-second
		// delay.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			am.setExact(type, interval, pi);
		} else {
			am.set(type, interval, pi);
		}

		Log.e("SyncAdapter", "Sync ended.");
	}
}
