/*
 * Shows a one-field dialog, without a window title bar, for typing a new task title, and hands the
 * result to Receiver. The extras this activity was started with are copied unchanged into an
 * ACTION_NEW broadcast with the typed title added. Cancel, the back key and Add all finish the
 * activity.
 */
package com.garvonor.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class NewTaskDialog extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final Bundle extras = getIntent().getExtras();
		
		Log.d("", "Begin adding task to widget.");
		// The extra keys are only logged; extras may be null here.
		if (extras != null) {
			
			for (String k : extras.keySet()) {
				Log.d("", k);
			}
		} else {
			Log.e("", "Extras is null.");
		}
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_new_task, null);
		
		final TextView taskTitle = (TextView) view.findViewById(R.id.new_task_title);

		AlertDialog dialog = new AlertDialog.Builder(this)
			.setView(view)
			.setTitle("Add new task")
			.setCancelable(true)
			.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					finish();					
				}		
			})
			.setNegativeButton("Cancel", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setPositiveButton("Add", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The title is sent exactly as typed, including an empty string.
					String title = taskTitle.getEditableText().toString();
					
					Intent intent = new Intent(NewTaskDialog.this, Receiver.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

					// Receiver finds the account and list through these copied extras and drops
					// the new task if either cannot be found.
					intent.putExtras(extras);
					intent.putExtra(Receiver.EXTRA_TITLE, title);
					intent.setAction(Receiver.ACTION_NEW);
					sendBroadcast(intent);
					
					finish();
				}
			})
			.create();
		
		// The keyboard opens together with the dialog so the user can type straight away.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}
}
