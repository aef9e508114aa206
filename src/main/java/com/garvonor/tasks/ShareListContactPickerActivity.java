/*
 * Lets the user tick contacts' email addresses and, when the done action is chosen, returns the
 * ticked addresses to the caller under the "email_list" extra. The inner ContactsAdapter reads
 * email rows from the contacts provider, drops repeated addresses and applies the search text from
 * the action bar SearchView. The selection is kept in mSelectedEmails by address rather than by
 * row position, so ticks survive filtering. Every change, whether a tap or a search edit, goes
 * through the adapter's notifyDataSetChanged, which queries the provider again before redrawing.
 */
package com.garvonor.tasks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ShareListContactPickerActivity extends BaseActivity
		implements AdapterView.OnItemClickListener {
	/**
	 * Current search text; null means no filtering. An empty string also matches every row, since
	 * any string contains it.
	 */
	private String mSearchQuery;
	private ListView mListView;
	private ContactsAdapter mAdapter;
	/**
	 * Created as an ArrayList, which the cast in onOptionsItemSelected relies on.
	 */
	private List<String> mSelectedEmails;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_list_contact_picker);
		setTitle(R.string.share_list_contact_picker);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mListView = ((ListView)findViewById(R.id.listContacts));
		mListView.setOnItemClickListener(this);
		
		mAdapter = new ContactsAdapter();
		mListView.setAdapter(mAdapter);
		
		mSelectedEmails = new ArrayList<String>();
	}
		
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_share_list_contact_picker, menu);
		MenuItem item = menu.findItem(R.id.action_search);
		SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		searchView.setQueryHint(getString(R.string.search_contacts));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) { return false; }

			@Override
			public boolean onQueryTextChange(String newText) {
				mSearchQuery = newText;
				mAdapter.notifyDataSetChanged();
				return false;
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Closing the search clears the filter so every contact shows again.
				mSearchQuery = null;
				mAdapter.notifyDataSetChanged();
				return false;
			}
		});
		item.setActionView(searchView);
		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		int actionId = item.getItemId();
		// Leaving through the up arrow sets no result, so the caller does not receive RESULT_OK
		// and adds nothing.
		if (actionId == android.R.id.home) {
			finish();
			handled = true;
			
		} else
		if (actionId == R.id.action_done) {
			Intent intent = new Intent();
			intent.putStringArrayListExtra("email_list", (ArrayList<String>)mSelectedEmails);
			setResult(Activity.RESULT_OK, intent);
			finish();
			handled = true;
			
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}


	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		// No header views are added on this screen, so the click position indexes the adapter
		// directly. Each tap toggles the address in or out of the selection.
		ContactsAdapter.Contact contact = (ContactsAdapter.Contact)mAdapter.getItem(position);
		if (mSelectedEmails.contains(contact.email))
			mSelectedEmails.remove(contact.email);
		else
			mSelectedEmails.add(contact.email);
		mAdapter.notifyDataSetChanged();
	}
	
	
	private class ContactsAdapter extends BaseAdapter {

		/**
		 * The column order fixes the cursor indexes read in updateData: 0 is the id, 1 the display
		 * name and 2 the address.
		 */
		private final String[] PROJECTION = new String[] {
			ContactsContract.CommonDataKinds.Email._ID,
			ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Email.ADDRESS,
			ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI
		};
		
		private List<Contact> mContacts;
		
		public class Contact {
			public long id;
			public String displayName;
			public String email;
			
			@Override
			public boolean equals(Object o) {
				// Contacts compare equal by address only, which is how updateData skips a second
				// row with the same address.
				return !(o instanceof Contact)? false : ((Contact)o).email.equals(email);
			}
		}

		public ContactsAdapter() {
			updateData();
		}

		@Override
		public int getCount() {
			return mContacts.size();
		}
		

		@Override
		public Object getItem(int position) {
			return mContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.list_item_contact, null);
			}
			
			Contact contact = (Contact)getItem(position);
			
			TextView displayNameView = (TextView)view.findViewById(R.id.txtDisplayName);
			displayNameView.setText(contact.displayName);

			TextView emailView = (TextView)view.findViewById(R.id.txtEmail);
			emailView.setText(contact.email);

			CheckBox checkView = (CheckBox)view.findViewById(R.id.checkView);
			// The checkbox is set from the selection on every bind, because a recycled row would
			// otherwise keep the previous row's state.
			checkView.setChecked(mSelectedEmails.contains(contact.email));
			
			return view;
		}

		
		@Override
		public void notifyDataSetChanged() {
			// The provider is queried again before observers are told, so each tap or keystroke
			// re-reads all contacts.
			updateData();
			super.notifyDataSetChanged();
		}


		private void updateData() {
			ContentResolver cr = getContentResolver();
			// Only email rows of contacts that also have a phone number are read, sorted by
			// display name in the locale's order.
			Cursor cur = cr.query(
					ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					PROJECTION,
					ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = 1",
					null,
					ContactsContract.CommonDataKinds.Email.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
			
			List<Contact> contacts = new ArrayList<Contact>();
			while (cur.moveToNext()) {
				Contact contact = new Contact();
				contact.id = cur.getLong(0);
				contact.displayName = cur.getString(1);
				contact.email = cur.getString(2);
				// A later row with an address already kept is skipped, so the first row in name
				// order wins.
				if (contacts.contains(contact))
					continue;
				
				// Apply filter if filtering
				if ( mSearchQuery != null &&
					!contact.email.toUpperCase().contains(mSearchQuery.toUpperCase()) &&
					!contact.displayName.toUpperCase().contains(mSearchQuery.toUpperCase()) )
				{
					continue;
				}

				contacts.add(contact);
			}
			cur.close();

			mContacts = contacts;
		}
	}
		
}
