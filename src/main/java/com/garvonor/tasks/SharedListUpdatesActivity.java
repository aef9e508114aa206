/*
 * Shows a feed of recent changes to a shared list fetched from the backend. onCreate uses
 * updateData to check that the list still exists and is shared, then refreshUpdates hides the list
 * behind a loading view, authorizes and fetches off the main thread, and stores the "updates"
 * extra as a list of string maps. The Adapter turns each map into a row, mapping sub_type to a
 * localized message, resolving user_gid to an email through the list's participants, and showing
 * the event time relative to now. A failed load shows a dialog that closes the screen when it is
 * dismissed.
 */
package com.garvonor.tasks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvonor.tasks.backend.ApiResult;
import com.garvonor.tasks.backend.GtiSharedManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class SharedListUpdatesActivity extends BaseActivity {
    /**
     * Starts empty so getCount works before the fetch completes; replaced whole on a successful
     * load.
     */
    private List<Map<String, String>> mUpdateList;
    private String mListId;
    /**
     * Reset by each updateData call; the Adapter reads its participants to resolve authors.
     */
    private ListData mList;
    private ListView mListView;
    private View mLoadingView;
    private Adapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shared_list_updates);
        setTitle(R.string.shared_list_updates_menu_option);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mListId = getIntent().getStringExtra("list_id");
        mUpdateList = new ArrayList<>();
        mLoadingView = findViewById(R.id.list_loading_view);
        mListView = (ListView) findViewById(R.id.list);
        mAdapter = new Adapter();
        mListView.setAdapter(mAdapter);
        updateData();
        // mList is null when the list was deleted, and refreshUpdates reads mList.sharingId.
        if (mList != null) {
            refreshUpdates();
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

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming only rechecks that the list exists and is shared; updates are fetched once, in
        // onCreate.
        updateData();
    }
    
    private void updateData() {
        mList = UiAccount.data().getListByLocalLocked(mListId);
        if (mList == null) {
            Log.d("SharedUpdatesActivity", "List went away.");
            Toast.makeText(this, "This list was deleted.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A sharingId of 0 is treated as the list no longer being shared.
        if (mList.sharingId == 0) {
            Log.d("SharedUpdatesActivity", "List no longer shared.");
            Toast.makeText(this, "This list is no longer shared.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Replaces the generic title set in onCreate with the list's own title.
        setTitle(mList.title);
    }
    
    private void refreshUpdates() {
        // The loading view and the list swap visibility until onPostExecute restores the list.
        mLoadingView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);

        new AsyncTask<Integer, Void, ApiResult>() {
            protected ApiResult doInBackground(Integer... args) {
                Account account = UiAccount.get();
                if (!account.authorize(SharedListUpdatesActivity.this)) {
                    return new ApiResult(false).putErrorCode("failed_account_authorization");
                }

                // args[0] is the sharingId passed to execute below.
                return GtiSharedManager.getRecentUpdates(args[0], UiAccount.get().credential);
            }
            
            @Override
            protected void onPostExecute(ApiResult apiResult) {
                super.onPostExecute(apiResult);
                mLoadingView.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
                if (apiResult.success) {
                    // The extra is cast without checking, so the backend must store a list of
                    // string maps under "updates".
                    mUpdateList = (List<Map<String, String>>) apiResult.getExtra("updates");
                    mAdapter.notifyDataSetChanged();
                } else if (!isFinishing()) {
                    // A screen the user has left shows no dialog.
                    showFailedToLoad();
                }
            }
        }.execute(mList.sharingId);
    }
    
    private void showFailedToLoad() {
        new AlertDialog.Builder(this).setMessage(R.string.updates_failed_to_load)
                .setPositiveButton(R.string.updates_failed_to_load_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }

                }).show();
    }

    private class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mUpdateList.size();
        }

        @Override
        public Object getItem(int index) {
            return mUpdateList.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_row_shared_list_update, parent, false);
            }

            TextView titleView = (TextView) view.findViewById(R.id.title);
            TextView authorView = (TextView) view.findViewById(R.id.author);
            TextView timestampView = (TextView) view.findViewById(R.id.timestamp);

            Map<String, String> update = mUpdateList.get(position);
            
            String title;
            
            final String subType = update.get("sub_type");
            final String taskListName = update.get("task_list_name");
            final String value = update.get("value");
            // event_time is in seconds and is scaled to milliseconds, so "90" becomes 90000; a
            // missing or non-numeric value makes Long.valueOf throw.
            final long eventTime = Long.valueOf(update.get("event_time")) * 1000L;
            final String userGid = update.get("user_gid");

            // Parses the "due" value below; created per row and set to GMT.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            
            // Stays "unknown" when the gid matches no current participant.
            String email = "unknown";
            for (SharedListParticipant participant : mList.sharingParticipants) {
                if (userGid.equals(participant.userId)) {
                    email = participant.userEmail;
                    break;
                }
            }
            
            authorView.setText(email);
            String timestamp = DateUtils.getRelativeTimeSpanString(SharedListUpdatesActivity.this, eventTime).toString();
            timestampView.setText(timestamp);
            
            switch (subType) {
            case "newTask":
                title = getString(R.string.updated_list_new_task, taskListName);
                break;
            case "move":
                title = getString(R.string.updated_list_move_task, taskListName);
                break;
            case "title":
                title = getString(R.string.updated_list_title_task, taskListName);
                break;
            case "notes":
                title = getString(R.string.updated_list_notes_task, taskListName);
                break;
            case "due":
                // An empty or missing value means the due date was cleared.
                if (!TextUtils.isEmpty(value)) {
                    DateFormat df;
                    try {
                        df = android.text.format.DateFormat.getDateFormat(SharedListUpdatesActivity.this);
                        // Parsing and formatting both use GMT, so the calendar date shown is the
                        // one written in the value, unshifted by the device time zone.
                        df.setTimeZone(TimeZone.getTimeZone("GMT"));

                        Date date = sdf.parse(value);
                        title = getString(R.string.updated_list_due_task, taskListName, df.format(date));
                    } catch(ParseException e) {
                        e.printStackTrace();
                        title = getString(R.string.updated_list_due_task, taskListName, "<error parsing date, please report to developer>");
                    }
                } else {
                    title = getString(R.string.updated_list_due_cleared_task, taskListName);
                }
                
                break;
            case "deleted":
                title = getString(R.string.updated_list_delete_task, taskListName);
                break;
            case "completed":
                // Any nonzero integer means the task was completed and 0 means it was marked not
                // done; a non-numeric value throws.
                if (Integer.valueOf(value) != 0) {
                    title = getString(R.string.updated_list_complete_task, taskListName);
                } else {
                    title = getString(R.string.updated_list_uncomplete_task, taskListName);
                }
                break;
            default:
                // Unrecognized subtypes are shown with their raw name rather than a localized
                // message.
                title = "unknown update of subtype " + subType;
                break;
            }

            titleView.setText(title);

            return view;
        }

    }

}
