/*
 * Lets the user gather email addresses and send an invitation to share one task list, which is
 * found by the local id in the "list_id" extra. Addresses come from three places: tapped
 * suggestions from the account data, contacts picked in ShareListContactPickerActivity (returned
 * through onActivityResult), or an address typed into a validated dialog. Each address lands in
 * mEmails, and every change calls the inner Adapter's notifyDataSetChanged, which rebuilds all
 * rows from mSuggestedEmails and mEmails. The send action authorizes the account and posts the
 * invite on a background task, then stores the returned sharing ids on the list and its tasks.
 */
package com.garvonor.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvonor.tasks.backend.ApiResult;
import com.garvonor.tasks.backend.GtiSharedManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShareListActivity extends BaseActivity
		implements AdapterView.OnItemClickListener {
	private TextView mListTitleView;
	private ListView mListView;
	private Adapter mAdapter;
	private String mListId;
	private String mListTitle;
	/**
	 * Addresses offered as suggestions; any already in mEmails are left out of the suggestion
	 * section.
	 */
	private List<String> mSuggestedEmails;
	/**
	 * Addresses chosen for the invite, in the order added. Duplicates are not filtered out, so the
	 * same address added twice shows as two rows.
	 */
	private List<String> mEmails;
	/**
	 * Set only when the list was still unsynced in onCreate; it is removed from the account either
	 * on a successful sync or when the wait dialog is cancelled.
	 */
	private Account.OnSyncListener mSyncListener;
	
	/**
	 * The two action rows are fixed instances that the adapter re-adds on every rebuild;
	 * onItemClick and getView tell them apart by reference, not by type.
	 */
	private Object mAddContactItem = new ActionItem();
	private Object mAddEmailItem = new ActionItem();
	
	/**
	 * Request code that onActivityResult checks to recognise results from the contact picker.
	 */
	public static int REQUEST_CONTACT_PICKER = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_list);
		setTitle(R.string.share_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mListTitleView = new TextView(this);
		mListTitleView.setTextSize(36);
		mListTitleView.setPadding(Utils.dp(10), Utils.dp(10), Utils.dp(10), Utils.dp(10));
		mListTitleView.setTypeface(App.singleton.robotoThinFace);
		mListTitleView.setFocusable(false);

		mListView = ((ListView) findViewById(R.id.list));
		mListView.setOnItemClickListener(this);
		// The title is added as a non-selectable header, which shifts every adapter row down by
		// one in click positions.
		mListView.addHeaderView(mListTitleView, null, false);

		mListId = getIntent().getStringExtra("list_id");
		mEmails = new ArrayList<String>();

		// A null suggestion list is replaced with an empty one so the adapter can always iterate
		// it.
		mSuggestedEmails = UiAccount.get().data.shareSuggestions;
		if (mSuggestedEmails == null)
			mSuggestedEmails = new ArrayList<String>();

		// Must come after mEmails and mSuggestedEmails are set, because the Adapter constructor
		// builds its rows from both straight away.
		mAdapter = new Adapter();
		mListView.setAdapter(mAdapter);

		// Check if the list is synced yet (has id); a missing list is handled in onResume
		ListData list = UiAccount.data().getListByLocalLocked(mListId);
		// A list that exists locally but has no server id can't be shared yet, so the screen
		// blocks on a cancellable dialog until a sync gives it one.
		if (list != null && list.id == null) {
			Log.e("ShareListActivity", "List not synced yet. Waiting.");

			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.syncing));
			// Cancelling the wait unregisters the listener and leaves the screen.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					UiAccount.get().removeSyncListener(mSyncListener);
					finish();
				}
			});

			dialog.show();

			final Account account = UiAccount.get();
			mSyncListener = new Account.OnSyncListener() {
				@Override
				public void onSyncBegin() {
				}

				@Override
				public void onSyncEnd(boolean success) {
					// The wait ends only when a sync succeeds and leaves the list with an id; a
					// failed sync, or one that still leaves id null, keeps the dialog up for the
					// next sync.
					if (success) {
						ListData list = account.data.getListByLocalLocked(mListId);
						if (list != null && list.id != null) {
							account.removeSyncListener(this);
							dialog.dismiss();
						}
					}
				}
			};
			account.addSyncListener(mSyncListener);
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, including after the contact picker returns, so a list deleted in
		// the meantime closes the screen and a renamed title is picked up.
		ListData list = UiAccount.data().getListByLocalLocked(mListId);
		if (list == null) {
			Log.e("ShareListActivity", "List went away.");
			Toast.makeText(this, "The list was deleted.", Toast.LENGTH_SHORT).show();
			finish();

		} else {
			mListTitle = list.title;
			mListTitleView.setText(mListTitle);
		}
	}
	

	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		// Subtracts one for the title header: for example, tapping the first adapter row arrives
		// as position 1 and maps to item 0. User rows match neither branch and do nothing here;
		// they are removed through their remove button instead.
		Object item = mAdapter.getItem(position - 1);
		if (item instanceof SuggestionItem) {
			SuggestionItem suggestion = (SuggestionItem)item;
			// After the rebuild this address no longer appears as a suggestion, because mEmails
			// now contains it; if it was the last one, the suggestions header is dropped too.
			mEmails.add(suggestion.email);
			mAdapter.notifyDataSetChanged();
		} else
		if (item instanceof ActionItem) {
			if (item == mAddContactItem) {
				Intent intent = new Intent(this, ShareListContactPickerActivity.class);
				startActivityForResult(intent, REQUEST_CONTACT_PICKER);
			} else {
				// Popup to add an email
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				View dialogView = inflater.inflate(R.layout.dialog_edittext, null);

				final EditText emailView =(EditText)dialogView.findViewById(R.id.txtEmail);
				emailView.setInputType(
						InputType.TYPE_CLASS_TEXT |
						InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
						InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				
				final AlertDialog dialog = new AlertDialog.Builder(ShareListActivity.this)
						.setView(dialogView)
						.setTitle(R.string.share_list_add_email_title)
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String email = emailView.getText().toString();
								addEmail(email);
							}
						})
						.create();

				// Asks for the soft keyboard to be shown along with the dialog.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				
				
				emailView.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged (CharSequence s, int start, int before, int count) {}
					@Override
					public void beforeTextChanged (CharSequence s, int start, int count, int after) {}
					@Override
					public void afterTextChanged (Editable s) {
						String email = s.toString();
						boolean enabled;
						// Add is enabled only while the text is non-empty and matches the platform
						// email pattern, so addEmail never receives an empty or malformed address
						// from this dialog.
						if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
							enabled = false;
						} else {
							enabled = true;
						}
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
					}
				});
				
				dialog.show();
				// The button is disabled after show because the field starts empty and no text
				// change has fired the watcher yet.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}
		}
	}

	
	private void addEmail(String email) {
		mEmails.add(email);
		mAdapter.notifyDataSetChanged();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CONTACT_PICKER) {
			if (resultCode == RESULT_OK) {
				// The picker returns its selection under "email_list", and the addresses are
				// appended even if already present. Any result code other than RESULT_OK leaves
				// mEmails unchanged.
				List<String> emails = data.getStringArrayListExtra("email_list");
				for (String email : emails)
					mEmails.add(email);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_share_list, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int actionId = item.getItemId();
		// The up arrow closes the screen without sending anything.
		if (actionId == android.R.id.home) {
			finish();
			handled = true;
		} else
		if (actionId == R.id.action_send) {
			sendShareInvite();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	

	/**
	 * Shows a progress dialog, then runs authorization and the invite request off the UI thread;
	 * onPostExecute dismisses the dialog whether or not the send worked.
	 */
	private void sendShareInvite() {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.sending_invite));
		
		AsyncTask<Object, Void, ApiResult> task = new AsyncTask<Object, Void, ApiResult>() {
			@Override
			protected ApiResult doInBackground(Object... params) {
				Account acc = UiAccount.get();
				// If authorization fails, no request is made, and the result carries the error
				// code "failed_account_authorization", which the failure toast then shows.
				return acc.authorize(ShareListActivity.this) ?
						GtiSharedManager.sendListInvite(UiAccount.get().credential, (ListData)params[0], (List<String>)params[1]) :
						new ApiResult(false).putErrorCode("failed_account_authorization");
			}

			@Override
			protected void onPostExecute(ApiResult result) {
				super.onPostExecute(result);
				if (result.success) {
					Toast.makeText(ShareListActivity.this, "Invite sent.", Toast.LENGTH_SHORT).show();

					// The list is looked up again after the send because it may have been removed
					// meanwhile; the sharing fields are set only if it still exists.
					ListData list = UiAccount.get().getListByLocal(ShareListActivity.this.mListId);
					if (list != null) {
						list.shared = true;
						// The casts expect the result extras to hold an Integer under "sharingId",
						// a list under "participants" and a map from task local id to sharing id
						// under "tasksSharingIdMap".
						list.sharingId = (Integer)result.getExtra("sharingId");
						list.sharingParticipants = (List)result.getExtra("participants");
						Log.d("ShareListActivity", "Sharing id = "+list.sharingId);

						Map<String, Integer> taskIdMap = (Map<String, Integer>)result.getExtra("tasksSharingIdMap");
						// Each local id in the map is matched to a task of this list, and ids with
						// no matching task are skipped.
						for (String localId : taskIdMap.keySet()) {
							TaskData task = list.getTaskByLocalLocked(localId);
							if (task != null)
								task.sharingId = taskIdMap.get(localId);
						}
					}
					// A sync is requested so the new sharing state is pushed, and the screen
					// closes; on failure it stays open with the chosen addresses kept.
					UiAccount.pokeSync();
					finish();

				} else {
					Toast.makeText(ShareListActivity.this, "Failed to send invite. Reason: "+result.errorCode, Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		};
		
		dialog.show();

		ListData list = UiAccount.get().data.getListByLocalLocked(mListId);
		// The list is looked up on the UI thread, and a copy of mEmails is handed to the
		// background task, so edits made while it sends don't reach it.
		task.execute(list, new ArrayList<String>(mEmails));
	}
	
	
	// Items for the list

	private class HeaderItem {
		/**
		 * Section title row; it is the only row of view type 1 and is never enabled.
		 */
		public String title;

		public HeaderItem(String title) {
			this.title = title;
		}
	}

	/**
	 * Row for an address in mEmails, shown with a remove button tagged with that address.
	 */
	private class UserItem {
		public String email;
		public UserItem(String email) { this.email = email; }
	}

	/**
	 * Row offering an address from mSuggestedEmails; tapping it moves the address into mEmails.
	 */
	private class SuggestionItem {
		public String email;
		public SuggestionItem(String email) { this.email = email; }
	}

	/**
	 * Marker type for the two action rows; the specific instances carry their meaning.
	 */
	private class ActionItem {	}

	
	// The list adapter

	private class Adapter extends BaseAdapter implements View.OnClickListener {
		/**
		 * Rebuilt in full on each notifyDataSetChanged and swapped in with a single assignment;
		 * getCount and getItem read it.
		 */
		private List<Object> mItems;

		public Adapter() {
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			Object item = getItem(position);
			// Headers are type 1 and every other row is type 0, matching the two layouts in
			// getView and the count of 2 from getViewTypeCount.
			return (item instanceof HeaderItem) ? 1 : 0;
		}

		@Override
		public boolean isEnabled(int position) {
			// Only type 0 rows are enabled, so header rows can't be clicked.
			return getItemViewType(position) == 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			int type = getItemViewType(position);
			
			// A recycled view is reused as it is, because the list hands back only a view of the
			// same type, so its layout already matches.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				switch (type) {
					case 0: view = inflater.inflate(R.layout.list_item_share, null); break;
					case 1: view = inflater.inflate(R.layout.list_item_header, null); break;
				}
			}
			
			Object item = getItem(position);
			if (type == 1) {
				TextView titleView = (TextView)view.findViewById(R.id.title);
				HeaderItem header = (HeaderItem)item;
				titleView.setText(header.title);
				
			} else { 
				TextView emailView = (TextView)view.findViewById(R.id.txtEmail);
				ImageButton removeButton = (ImageButton)view.findViewById(R.id.btnRemove);
				View suggestedTagView = view.findViewById(R.id.viewSuggestedTag);

				if (item instanceof SuggestionItem) {
					SuggestionItem suggestion = (SuggestionItem)item;
					emailView.setText(getString(R.string.share_list_did_you_mean, suggestion.email));
					removeButton.setVisibility(View.GONE);
					suggestedTagView.setVisibility(View.VISIBLE);

				} else
				if (item instanceof UserItem) {
					UserItem user = (UserItem)item;
					emailView.setText(user.email);
					removeButton.setVisibility(View.VISIBLE);
					// The adapter handles remove clicks itself, with the row's address stored in
					// the button tag for onClick to read.
					removeButton.setOnClickListener(this);
					removeButton.setTag(user.email);
					suggestedTagView.setVisibility(View.GONE);

				} else
				if (item instanceof ActionItem) {
					emailView.setText(item == mAddContactItem ? R.string.share_list_choose_contacts : R.string.share_list_add_email);
					removeButton.setVisibility(View.GONE);
					suggestedTagView.setVisibility(View.GONE);
				}
			}
			return view;
		}


		@Override
		public void onClick(View v) {
			// The only clickable view is the remove button, tagged with its email
			String email = (String)v.getTag();
			// Removes the first matching address; if it is also a suggestion, the rebuild shows it
			// in the suggestion section again.
			mEmails.remove(email);
			notifyDataSetChanged();
		}


		@Override
		public void notifyDataSetChanged() {
			// Rows are built in display order: an optional suggestions section, then the friends
			// section with one row per chosen address, then the two action rows. For example,
			// suggestions [a, b] with mEmails [a] give header, suggestion b, header, user a, add
			// contact and add email, six rows in all; when no suggestions remain, the first header
			// is left out.
			List<Object> items = new ArrayList<Object>();
			List<Object> suggestionItems = new ArrayList<Object>();
			for (String email : mSuggestedEmails) {
				if (!mEmails.contains(email))
					suggestionItems.add(new SuggestionItem(email));
			}
			if (suggestionItems.size() > 0) {
				items.add(new HeaderItem(getString(R.string.share_list_suggestions_header)));
				items.addAll(suggestionItems);
			}

			items.add(new HeaderItem(getString(R.string.share_list_friends_header)));
			for (String email : mEmails)
				items.add(new UserItem(email));
			items.add(mAddContactItem);
			items.add(mAddEmailItem);

			mItems = items;
			// Observers are told once the rows are rebuilt, so they read the new count.
			super.notifyDataSetChanged();
		}
	}
	

}
