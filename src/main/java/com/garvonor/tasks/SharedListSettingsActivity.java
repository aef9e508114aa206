/*
 * Shows a shared list's title and participants, lets the current user leave the list or, as owner,
 * remove others, and starts ShareListActivity from a trailing row. updateData copies the
 * participants of the locally cached list into mParticipants on create and on every resume, and
 * the inner Adapter reads that field directly. The header view holds the title and leave button,
 * so ListView positions run one ahead of adapter indexes. Removal goes through removeParticipant,
 * which authorizes and calls the backend off the main thread, then on success drops the
 * participant locally and pokes a sync.
 */
package com.garvonor.tasks;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvonor.tasks.backend.GtiSharedManager;

import java.util.ArrayList;
import java.util.List;

public class SharedListSettingsActivity extends BaseActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    private TextView mListTitleView;
    private String mListId;
    private Button mLeaveButton;
    private ListView mListView;
    /**
     * Replaced with a fresh copy by updateData; removeParticipant removes from it in place after a
     * successful call, and the adapter reads whichever list is current.
     */
    private List<SharedListParticipant> mParticipants = new ArrayList<>();
    private Adapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_list_settings);
        setTitle(R.string.people_and_sharing);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The header is inflated without a parent and attached below as a non-selectable header,
        // so ListView position 0 is always this header.
        View listHeader = getLayoutInflater().inflate(R.layout.list_header_shared_list_settings, null);
        mListTitleView = (TextView) listHeader.findViewById(R.id.title);
        mLeaveButton = (Button) listHeader.findViewById(R.id.leave_button);
        mLeaveButton.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.addHeaderView(listHeader, null, false);
        mListId = getIntent().getStringExtra("list_id");
        // updateData runs before mAdapter exists, so its notifyDataSetChanged is skipped by the
        // null check and setAdapter picks up the filled list instead.
        updateData();
        mAdapter = new Adapter();
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs on the first start, so updateData runs twice then; afterwards it reloads
        // the list each time the screen returns to the foreground.
        updateData();
    }

    /**
     * Looks the list up afresh on every call, so sharingOwner and sharingId reflect the cached
     * state at that moment rather than at creation.
     */
    private ListData getList() {
        return UiAccount.get().data.getListByLocalLocked(mListId);
    }
    
    public void updateData() {
        ListData list = UiAccount.data().getListByLocalLocked(mListId);
        if (list == null) {
            Log.e("SharedListSettingsActivity", "List went away.");
            Toast.makeText(this, "The list was deleted.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mListTitleView.setText(list.title);

        // Copying keeps the in-place removal done in removeParticipant from touching the list's
        // own sharingParticipants collection.
        ArrayList<SharedListParticipant> participants = new ArrayList<>();
        for (SharedListParticipant participant : list.sharingParticipants) {
            participants.add(participant);
        }
        mParticipants = participants;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header takes position 0, so adapter index is position - 1, and the add-people row
        // sits at adapter index mParticipants.size(). With 3 participants, rows are header 0,
        // participants 1 to 3, add row 4, and 4 - 1 == 3 starts the share screen; participant rows
        // do nothing here.
        if ((position != 0) && (position - 1 == mParticipants.size())) {
            startActivity(new Intent(this, ShareListActivity.class).putExtra("list_id", mListId));
        }
    }

    @Override
    public void onClick(View v) {
        if (mLeaveButton == v) {
            // Passing the current user's own email makes removeParticipant treat this as leaving.
            removeParticipant(UiAccount.get().email);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Yields one row per participant plus a trailing add-people row, and also acts as the click
     * listener for every row's remove button, finding the participant through the button's tag.
     */
    private class Adapter extends BaseAdapter implements View.OnClickListener {
        /**
         * Sentinel returned by getItem for the last index; getView tells it apart only by its not
         * being a SharedListParticipant.
         */
        private Object mAddPeople = new Object();

        @Override
        public int getCount() {
            // Extra item is for the "add people" entry.
            return mParticipants.size() + 1;
        }
        
        @Override
        public Object getItem(int index) {
            return (index == mParticipants.size())
                    ? mAddPeople : mParticipants.get(index);
        }

        @Override
        public long getItemId(int index) {
            // Ids are unused; onItemClick works from the position alone.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Rows are recycled between both kinds, so each branch below sets gravity and the
            // visibility of the status and remove views, leaving nothing over from a previous
            // binding.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_row_share_list_participant, null);
            }
            
            Object item = getItem(position);

            TextView emailView = (TextView) view.findViewById(R.id.user_email);
            TextView statusView = (TextView) view.findViewById(R.id.status);
            ImageButton removeButton = (ImageButton) view.findViewById(R.id.remove_button);

            if (item instanceof SharedListParticipant) {
                SharedListParticipant participant = (SharedListParticipant) item;
                emailView.setText(participant.userEmail);
                emailView.setGravity(Gravity.LEFT);

                // Only the first matching case is shown, in the order owner, accepted, declined,
                // invited; with no dates the status line is hidden. Times are shown relative to
                // now in abbreviated form.
                if (participant.owner) {
                    statusView.setText(R.string.shared_list_owner_boilerplate);
                    statusView.setVisibility(View.VISIBLE);
                } else if (participant.acceptedDate != null) {
                    String friendlyTimeSpan = DateUtils.getRelativeTimeSpanString(SharedListSettingsActivity.this, participant.acceptedDate.getTime(), true).toString();
                    String status = SharedListSettingsActivity.this.getString(R.string.shared_list_presently_sharing, friendlyTimeSpan);
                    statusView.setText(status);
                    statusView.setVisibility(View.VISIBLE);
                } else if (participant.rejectedDate != null) {
                    String friendlyTimeSpan = DateUtils.getRelativeTimeSpanString(SharedListSettingsActivity.this, participant.rejectedDate.getTime(), true).toString();
                    String status = SharedListSettingsActivity.this.getString(R.string.shared_list_invite_declined, friendlyTimeSpan);
                    statusView.setText(status);
                    statusView.setVisibility(View.VISIBLE);
                } else if (participant.invitedDate != null) {
                    String friendlyTimeSpan = DateUtils.getRelativeTimeSpanString(SharedListSettingsActivity.this, participant.invitedDate.getTime(), true).toString();
                    String status = SharedListSettingsActivity.this.getString(R.string.shared_list_invite_pending, friendlyTimeSpan);
                    statusView.setText(status);
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    statusView.setVisibility(View.GONE);
                }
                
                // The tag is rebound on each call so a recycled button always refers to the
                // participant of its current row.
                removeButton.setOnClickListener(this);
                removeButton.setTag(participant);
                // The remove button appears only when the current user owns the list and the row
                // is not the owner's.
                if (getList().sharingOwner && !participant.owner) {
                    removeButton.setVisibility(View.VISIBLE);
                } else {
                    removeButton.setVisibility(View.GONE);
                }
            } else {
                emailView.setText(R.string.invite_people_button_text);
                emailView.setGravity(Gravity.CENTER);
                statusView.setVisibility(View.GONE);
                removeButton.setVisibility(View.GONE);
            }
            
            return view;
        }
        
        @Override
        public void onClick(View v) {
            final SharedListParticipant participant = (SharedListParticipant) v.getTag();
            
            int titleResId;
            String message;
            
            // An accepted participant gets leave-style wording and anyone else gets remove-invite
            // wording; both confirm into the same removeParticipant call.
            if (participant.acceptedDate != null) {
                // This participant is already part of the shared list.
                titleResId = R.string.title_leave_shared_list;
                message = SharedListSettingsActivity.this.getString(R.string.message_leave_shared_list, participant.userEmail);
            } else {
                titleResId = R.string.title_remove_shared_list_participant;
                message = SharedListSettingsActivity.this.getString(R.string.message_remove_shared_list_participant, participant.userEmail);
            }
            
            new AlertDialog.Builder(SharedListSettingsActivity.this)
                .setTitle(titleResId)
                .setMessage(message)
                .setPositiveButton(R.string.title_remove_shared_list_participant_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeParticipant(participant.userEmail);
                    }
                }).setNegativeButton(R.string.title_remove_shared_list_participant_negative, null)
                .show();
        }
    }
    
    /**
     * Linear search by exact email match; returns null when nobody matches, and email must not be
     * null.
     */
    private SharedListParticipant getParticipantForEmail(String email) {
        for (SharedListParticipant participant : mParticipants) {
            if (email.equals(participant.userEmail)) {
                return participant;
            }
        }
        
        return null;
    }
    
    /**
     * The list's sharingId, whether the email is the current user's, and the owner flag are
     * captured before the task starts, so the callbacks use values from the time of the request. A
     * null result from the background step means success; any string is an error code and shows a
     * failure toast.
     */
    private void removeParticipant(final String email) {
        final int id = getList().sharingId;
        final boolean me = email.equals(UiAccount.get().email);
        final boolean owner = getList().sharingOwner;
        
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(me ? R.string.shared_list_leaving : R.string.shared_list_removing));
        
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... args) {
                Account account = UiAccount.get();
                // Authorization runs on the background thread; a failure returns an error code
                // that is handled like a backend failure.
                if (!account.authorize(SharedListSettingsActivity.this)) {
                    return "failed_account_authorization";
                }
                
                return GtiSharedManager.removeParticipant(UiAccount.get().credential, id, email);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                dialog.dismiss();
                if (result == null) {
                    Toast.makeText(SharedListSettingsActivity.this, getString(me ? R.string.shared_list_left : R.string.shared_list_removed), Toast.LENGTH_SHORT).show();
                    // If no participant matches, getParticipantForEmail returns null and
                    // remove(null) leaves the list unchanged.
                    mParticipants.remove(getParticipantForEmail(email));
                    mAdapter.notifyDataSetChanged();
                    
                    // When the user left a list they own, the local list is marked unshared before
                    // the screen closes; in every success case a sync is then requested.
                    if (me) {
                        if (owner) {
                            getList().shared = false;
                        }
                        finish();
                    }
                    
                    UiAccount.pokeSync();
                } else {
                    Toast.makeText(SharedListSettingsActivity.this, getString(me ? R.string.shared_list_failed_leave : R.string.shared_list_failed_remove), Toast.LENGTH_SHORT).show();
                }
            }
        };
        
        // The progress dialog is shown before the task starts, so it is up before onPostExecute
        // dismisses it.
        dialog.show();
        task.execute();
    }
}
