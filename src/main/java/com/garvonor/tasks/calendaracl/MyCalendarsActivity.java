/*
 * Lists the calendars the signed-in account owns, each with its user members, and opens
 * ManageCalendarActivity for the tapped one. CalendarListLoader runs on every onResume, so edits
 * made on the manage screen show up when the user returns; it hides the list behind mLoadingView
 * while loading and swaps mCalendars on the main thread when done. If the Calendar API needs user
 * consent, the loader launches the recovery intent with request code 1001, and onActivityResult
 * reloads on RESULT_OK or closes the screen otherwise. Any other I/O failure shows a toast and
 * finishes.
 */
package com.garvonor.tasks.calendaracl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import com.garvonor.tasks.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.calendar.model.Acl;
import com.google.api.services.calendar.model.AclRule;
import com.google.api.services.calendar.model.CalendarList;
import com.google.api.services.calendar.model.CalendarListEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyCalendarsActivity 
        extends CalendarBaseActivity 
        implements AdapterView.OnItemClickListener {

    private View mLoadingView;
    private ListView mCalendarListView;

    private Adapter mAdapter;

    /**
     * Starts empty so the adapter reports no rows before the first load; each successful load
     * replaces it as a whole.
     */
    private List<CalendarInfo> mCalendars = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_calendars);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLoadingView = findViewById(R.id.loading_view);
        mCalendarListView = (ListView) findViewById(R.id.calendar_list);
        mCalendarListView.setOnItemClickListener(this);

        mAdapter = new Adapter(this);
        mCalendarListView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here also covers the return from ManageCalendarActivity.
        startLoadingCalendars();
    }

    private void startLoadingCalendars() {
        new CalendarListLoader().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result of the consent screen launched from CalendarListLoader.onCancelled.
            case 1001:
                if (resultCode == RESULT_OK) {
                    startLoadingCalendars();
                } else {
                    // Auth fail
                    finish();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mCalendars directly, matching the adapter's row order.
        startActivity(new Intent(this, ManageCalendarActivity.class)
            .putExtra("calendar_info", mCalendars.get(position)));
    }

    private class CalendarListLoader extends AsyncTask<Void, Void, List<CalendarInfo>> {
        /**
         * Set only when fetchCalendars throws; onCancelled uses it to tell a failure from other
         * cancellation.
         */
        private Exception mError;

        @Override
        public List<CalendarInfo> doInBackground(Void... params) {
            try {
                return fetchCalendars();
            } catch (IOException e) {
                mError = e;
                // cancel(true) makes the framework call onCancelled instead of onPostExecute, so
                // the null result is never assigned to mCalendars.
                cancel(true);
                return null;
            }
        }

        /**
         * Makes one calendarList call plus one acl().list call per owned calendar, all blocking;
         * calendars whose access role is not owner are left out.
         */
        private List<CalendarInfo> fetchCalendars() throws IOException {
            CalendarList result = mService.calendarList().list().execute();

            List<CalendarInfo> out = new ArrayList<>();
            for (CalendarListEntry entry : result.getItems()) {
                if (CalendarInfo.ROLE_OWNER.equals(entry.getAccessRole())) {
                    CalendarInfo info = new CalendarInfo();

                    info.id = entry.getId();
                    info.title = entry.getSummary();
                    info.primary = entry.isPrimary();
                    // Color.parseColor turns a "#rrggbb" string into an ARGB int and throws
                    // IllegalArgumentException on other formats.
                    info.color = Color.parseColor(entry.getBackgroundColor());
                    info.members = new ArrayList<>();

                    Acl acl = mService.acl().list(info.id).execute();
                    for (AclRule rule : acl.getItems()) {
                        String role = rule.getRole();
                        AclRule.Scope scope = rule.getScope();
                        // Rules without a scope are skipped, and only "user" scopes become
                        // members, so group, domain and default entries are not listed.
                        if (scope == null) continue;
                        if ("user".equals(scope.getType())) {
                            String email = scope.getValue();
                            if (email.endsWith("@group.calendar.google.com")) {
                                // Skip group calendar addresses
                                continue;
                            }
                            CalendarInfo.MemberInfo member = new CalendarInfo.MemberInfo();
                            member.id = rule.getId();
                            member.role = role;
                            member.email = email;
                            info.members.add(member);
                        }
                    }

                    out.add(info);
                }
            }

            return out;
        }

        @Override
        public void onCancelled() {
            if (mError != null) {
                // Runs on the main thread after cancel(true); this exception carries the intent
                // that asks the user for access.
                if (mError instanceof UserRecoverableAuthIOException) {
                    UserRecoverableAuthIOException e = (UserRecoverableAuthIOException) mError;
                    startActivityForResult(e.getIntent(), 1001);
                } else {
                    // Any other failure is told, and the screen closes.
                    Toast.makeText(MyCalendarsActivity.this, R.string.calendars_failed_to_load, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoadingView.setVisibility(View.VISIBLE);
            mCalendarListView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(List<CalendarInfo> calendars) {
            // Only a successful load reaches here, so calendars is the list built by
            // fetchCalendars.
            mCalendars = calendars;
            mAdapter.notifyDataSetChanged();
            mLoadingView.setVisibility(View.GONE);
            mCalendarListView.setVisibility(View.VISIBLE);
        }
    }

    private class Adapter extends BaseAdapter {
        private Context mContext;
        private Map<View, ViewHolder> mViewHolders = new HashMap<>();
        public Adapter(Context context) {
            mContext = context;
        }
        @Override
        public int getCount() {
            return mCalendars.size();
        }
        @Override
        public Object getItem(int position) {
            return mCalendars.get(position);
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                // Same holder-map scheme as the member list: a holder is created per inflated row
                // and found again for recycled views.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_row_calendar, parent, false);
                vh = new ViewHolder(convertView);
                mViewHolders.put(convertView, vh);
            } else {
                vh = mViewHolders.get(convertView);
            }
            CalendarInfo info = mCalendars.get(position);
            vh.titleView.setText(info.title);
            vh.colorView.setBackgroundColor(info.color);
            // Subtracts one on the basis that the owner is listed among the members: three members
            // give nShared 2, passed as both quantity and format argument to the plurals resource,
            // while one or zero members show calendar_not_shared.
            int nShared = info.members.size() - 1;
            if (nShared > 0) {
                vh.descriptionView.setText(getResources().getQuantityString(
                    R.plurals.calendar_shared_with, nShared, nShared));
            } else {
                vh.descriptionView.setText(R.string.calendar_not_shared);
            }
            return convertView;
        }
    }

    private static class ViewHolder {
        TextView titleView;
        TextView descriptionView;
        View colorView;

        public ViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.title);
            descriptionView = (TextView) view.findViewById(R.id.description);
            colorView = view.findViewById(R.id.color);
        }
    }
}
