/*
 * Handles GCM broadcasts of the plain message type in two forms. A payload with "alert" text
 * becomes a notification that opens either the help screen in the preferences or MainActivity. A
 * payload marked as an invite is stored as a shared list invite on the cached account, then shown
 * as a notification that opens MainActivity with the invite id. On Jelly Bean and later, both
 * kinds get an expanded custom layout.
 */
package com.garvonor.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.garvonor.tasks.prefs.HelpPreferenceFragment;
import com.garvonor.tasks.prefs.PreferencesActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;

public class GcmReceiver extends BroadcastReceiver {
	
	/**
	 * A public no-argument constructor lets the system create the receiver from the manifest.
	 */
	public GcmReceiver() {}

	@Override
	public void onReceive(Context context, Intent intent) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		String messageType = gcm.getMessageType(intent);
		// Other message types, such as deleted-messages or send-error notices, are ignored.
		if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String msg = extras.getString("alert");
				if (msg != null) {
					PendingIntent pi;
					String dest = extras.getString("target");
					if ("faq".equals(dest)) {
						Intent i = new Intent(context, PreferencesActivity.class);
						Bundle b = new Bundle();
						b.putBoolean("faq", true);
						// NEW_TASK is required to start an activity from a receiver's context, and
						// CLEAR_TASK replaces any existing task.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, HelpPreferenceFragment.class.getName());
						i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, b);
						// The two destinations use different request codes, so their
						// PendingIntents stay distinct.
						pi = PendingIntent.getActivity(context, -60617, i, 0);
					} else {
						Intent i = new Intent(context, MainActivity.class);
						pi = PendingIntent.getActivity(context, -60520, i, 0);
					}
					int ICON = R.drawable.ic_launcher;
					NotificationManager notif = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
					builder.setSmallIcon(ICON);
					builder.setTicker(msg);
					builder.setContentTitle("GTI");
					builder.setContentText(msg);
					builder.setAutoCancel(true);
					if (pi != null)
						builder.setContentIntent(pi);
					Notification n = builder.build();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.notification_expanded);
						v.setTextViewText(R.id.title, "GTI");
						v.setTextViewText(R.id.text, msg);
						if (pi != null)
							v.setOnClickPendingIntent(R.id.notification_layout, pi);
						n.bigContentView = v;
					}
					// The fixed id 314159 makes each new alert replace the previous one, while
					// invitations use 40000 and do not replace alerts.
					notif.notify(314159, n);
					Log.d("GcmReceiver", msg);
				} else {
					String invite = extras.getString("invite");
					if ("true".equals(invite)) {
						// The id arrives as a string, and a missing or non-numeric value throws
						// out of onReceive.
						int id = Integer.valueOf(extras.getString("id"));
						String senderName = extras.getString("sender_name");
						String targetEmail = extras.getString("target_email");
						String listTitle = extras.getString("list_title");
						Account account = new Account(targetEmail);
						// The invite is stored only if the account's cache loads and no invite
						// with the same id exists, so a repeated message adds nothing. The
						// notification below is shown in every case.
						if (account.loadCached()) {
							if (account.data.getInvite(id) == null) {
								if (account.data.sharedListInvites == null)
									account.data.sharedListInvites = new ArrayList<SharedListInvite>();
								SharedListInvite inv = new SharedListInvite();
								inv.id = id;
								inv.senderName = senderName;
								inv.listTitle = listTitle;
								account.data.sharedListInvites.add(inv);
								account.poke();
							}
						}

						final String title = context.getString(R.string.invitation_notification_title);
						final String text = context.getString(R.string.invitation_notification_text, senderName, listTitle);

						Intent intent2 = new Intent(context, MainActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("invite_id", id);
						intent2.putExtra("bundle", bundle);
						// The fixed request code with FLAG_UPDATE_CURRENT means a later invite
						// overwrites the extras, so tapping opens the newest invite id.
						PendingIntent pi = PendingIntent.getActivity(context, 13371337, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

						NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
						Notification n = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher).setTicker(context.getString(R.string.invitation_notification_title)).setContentTitle(title).setContentText(text).setContentIntent(pi).setAutoCancel(true).build();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.notification_expanded);
							v.setTextViewText(R.id.title, title);
							v.setTextViewText(R.id.text, text);
							n.bigContentView = v;
						}
						nm.notify(40000, n);
					}
				}
			}
		}
	}
}
