/*
 * Shows the members of one calendar, received as a CalendarInfo under the "calendar_info" extra,
 * and lets the user add, re-role or remove them through the Calendar ACL calls on mService. Each
 * change runs an AsyncTask behind a ProgressDialog: the network call happens in doInBackground,
 * and only on success does onPostExecute update mInfo.members and call notifyDataSetChanged, so
 * the list shows only changes the server accepted. Failures show an alert and leave the list as it
 * was. Radio buttons map to role strings through dialogRoleIdToRole and roleToDialogRoleId.
 */
package com.garvonor.tasks.calendaracl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import com.garvonor.tasks.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.api.services.calendar.model.AclRule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ManageCalendarActivity 
        extends CalendarBaseActivity 
        implements View.OnClickListener {
    
    /**
     * The calendar being edited; the adapter reads its members list for every row, and each task
     * changes that list only in onPostExecute on the main thread.
     */
    private CalendarInfo mInfo;

    private Adapter mAdapter;
    private ListView mMemberListView;

    private ImageButton mAddMemberButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_calendar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mInfo = (CalendarInfo) getIntent().getSerializableExtra("calendar_info");
        // Without the extra there is nothing to show, so the activity finishes; the else branch
        // keeps the adapter, which dereferences mInfo, from being attached.
        if (mInfo == null) {
            finish();
        } else {
            setTitle(mInfo.title);

            mMemberListView = (ListView) findViewById(R.id.member_list);
            mAdapter = new Adapter(this);
            mMemberListView.setAdapter(mAdapter);

            mAddMemberButton = (ImageButton) findViewById(R.id.add_member_button);

            mAddMemberButton.setOnClickListener(this);
        }
    }

    /**
     * Asks for confirmation before any network call, with the member's email formatted into the
     * message.
     */
    private void showRemoveMember(final CalendarInfo.MemberInfo member) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.calendar_remove_member_message, member.email))
                .setNegativeButton(R.string.calendar_remove_member_cancel, null)
                .setPositiveButton(R.string.calendar_remove_member_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeMember(member);
                    }
                })
                .show();
    }

    /**
     * Deletes the member's ACL rule, addressed by calendar id and rule id, then drops the member
     * locally.
     */
    private void removeMember(final CalendarInfo.MemberInfo member) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.calendar_removing_member));
        dialog.show();

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    mService.acl().delete(mInfo.id, member.id).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                dialog.dismiss();
                if (success) {
                    // MemberInfo does not override equals, so remove matches this exact object,
                    // the one the row's click listener captured.
                    mInfo.members.remove(member);
                    mAdapter.notifyDataSetChanged();
                } else {
                    new AlertDialog.Builder(ManageCalendarActivity.this)
                        .setMessage(R.string.calendar_update_failed)
                        .show();
                }
            }
        }.execute();
    }

    /**
     * member.role must be one of the four role constants; roleToDialogRoleId throws before the
     * dialog is shown otherwise.
     */
    private void showModifyMember(final CalendarInfo.MemberInfo member) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_modify_calendar_member, null);
        final RadioGroup permissionLevelView = (RadioGroup) dialogView.findViewById(R.id.permission_level);
        permissionLevelView.check(roleToDialogRoleId(member.role));
        new AlertDialog.Builder(this)
            .setTitle(member.email)
            .setView(dialogView)
            .setNegativeButton(R.string.calendar_modify_member_cancel, null)
            .setPositiveButton(R.string.calendar_modify_member_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String role = dialogRoleIdToRole(permissionLevelView.getCheckedRadioButtonId());
                    setMemberRole(member, role);
                }
            })
            .show();
    }

    /**
     * Sends a full AclRule with the same id, user scope, email and the new role to acl().update,
     * which replaces the rule on the server.
     */
    private void setMemberRole(final CalendarInfo.MemberInfo member, final String role) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.calendar_changing_role));
        dialog.show();

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                AclRule rule = new AclRule();
                rule.setId(member.id);
                rule.setScope(new AclRule.Scope()
                    .setType("user")
                    .setValue(member.email));
                rule.setRole(role);

                try {
                    mService.acl().update(mInfo.id, member.id, rule).execute();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                dialog.dismiss();
                if (success) {
                    // The local role changes only after the update succeeded, so a failure leaves
                    // the row showing the old role.
                    member.role = role;
                    mAdapter.notifyDataSetChanged();
                } else {
                    new AlertDialog.Builder(ManageCalendarActivity.this)
                        .setMessage(R.string.calendar_update_failed)
                        .show();
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        // The add button is the only view registered with this listener.
        if (v == mAddMemberButton) {
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_calendar_member, null);
            final EditText emailView = (EditText) dialogView.findViewById(R.id.member_email);
            final RadioGroup permissionLevelView = (RadioGroup) dialogView.findViewById(R.id.permission_level);
            new AlertDialog.Builder(this)
                .setTitle(R.string.calendar_add_member_title)
                .setView(dialogView)
                .setNegativeButton(R.string.calendar_add_member_cancel, null)
                .setPositiveButton(R.string.calendar_add_member_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The checked button decides the role; dialogRoleIdToRole throws for any
                        // id other than the four permission buttons.
                        String role = dialogRoleIdToRole(permissionLevelView.getCheckedRadioButtonId());
                        // The email is sent as typed; a rejected address surfaces as a failed
                        // insert and the calendar_add_member_failed alert.
                        addMember(emailView.getText().toString(), role);
                    }
                })
                .show();
        }
    }

    /**
     * Creates a user-scoped rule with no id; the server assigns one and returns it, and that id is
     * what later update and delete calls use.
     */
    private void addMember(final String email, final String role) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.calendar_adding_member));
        dialog.show();

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AclRule rule = new AclRule();
                rule.setScope(new AclRule.Scope()
                       .setType("user")
                       .setValue(email));
                rule.setRole(role);

                try {
                    AclRule out =
                        mService.acl().insert(mInfo.id, rule).execute();
                    return out.getId();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A null id is the failure signal checked in onPostExecute.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String ruleId) {
                dialog.dismiss();

                if (ruleId != null) {
                    CalendarInfo.MemberInfo info = new CalendarInfo.MemberInfo();
                    info.id = ruleId;
                    info.email = email;
                    info.role = role;
                    // Inserted at index 0 so the new member appears at the top of the list.
                    mInfo.members.add(0, info);
                    mAdapter.notifyDataSetChanged();
                } else {
                    new AlertDialog.Builder(ManageCalendarActivity.this)
                        .setMessage(R.string.calendar_add_member_failed)
                        .show();
                }
            }
        }.execute();
    }

    /**
     * Inverse of roleToDialogRoleId: maps a permission radio button id to its role string, e.g.
     * R.id.permission_writer to "writer".
     */
    private String dialogRoleIdToRole(int id) {
        switch (id) {
            case R.id.permission_owner: return CalendarInfo.ROLE_OWNER;
            case R.id.permission_writer: return CalendarInfo.ROLE_WRITER;
            case R.id.permission_reader: return CalendarInfo.ROLE_READER;
            case R.id.permission_free_busy_reader: return CalendarInfo.ROLE_FREE_BUSY_READER;
            default: throw new IllegalArgumentException("dialogRoleIdToRole: invalid ID " + id);
        }
    }

    /**
     * A switch on a null String throws NullPointerException, and an unknown role throws
     * IllegalArgumentException.
     */
    private int roleToDialogRoleId(String role) {
        switch (role) {
            case CalendarInfo.ROLE_OWNER: return R.id.permission_owner;
            case CalendarInfo.ROLE_WRITER: return R.id.permission_writer;
            case CalendarInfo.ROLE_READER: return R.id.permission_reader;
            case CalendarInfo.ROLE_FREE_BUSY_READER: return R.id.permission_free_busy_reader;
            default: throw new IllegalArgumentException("roleToDialogRoleId: invalid role " + role);
        }
    }

    /**
     * Binds mInfo.members straight to rows, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class Adapter extends BaseAdapter {
        private Context mContext;
        /**
         * Keeps the holder for each inflated row view; entries are added only when a row is
         * inflated, and recycled views are looked up here.
         */
        private Map<View, ViewHolder> mViewHolders = new HashMap<>();

        public Adapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mInfo.members.size();
        }

        @Override
        public Object getItem(int position) {
            return mInfo.members.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; every item reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_row_calendar_member, parent, false);
                vh = new ViewHolder(convertView);
                mViewHolders.put(convertView, vh);
            } else {
                vh = mViewHolders.get(convertView);
            }

            final CalendarInfo.MemberInfo member = mInfo.members.get(position);

            vh.titleView.setText(member.email);
            vh.descriptionView.setText(getRoleStringId(member.role));

            // The signed-in account's own row hides both buttons, so the user cannot change or
            // remove their own access here; getAccountEmail() must not return null.
            boolean canEdit = !getAccountEmail().equals(member.email);
            vh.modifyButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);
            vh.removeButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);

            // Listeners are replaced on every bind because a recycled row may now show a different
            // member; each captures the member for this position.
            vh.modifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showModifyMember(member);
                }
            });

            vh.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRemoveMember(member);
                }
            });

            return convertView;
        }

        /**
         * Unlike roleToDialogRoleId, an unrecognised role falls back to a generic label instead of
         * throwing, so listing never fails on it.
         */
        private int getRoleStringId(String role) {
            switch (role) {
                case CalendarInfo.ROLE_OWNER:
                    return R.string.calendar_role_owner;
                case CalendarInfo.ROLE_READER:
                    return R.string.calendar_role_reader;
                case CalendarInfo.ROLE_WRITER:
                    return R.string.calendar_role_writer;
                case CalendarInfo.ROLE_FREE_BUSY_READER:
                    return R.string.calendar_role_free_busy_reader;
                default:
                    return R.string.calendar_role_unknown;
            }
        }
    }

    /**
     * Caches the four row views, looked up once per inflated row.
     */
    private static class ViewHolder {
        TextView titleView;
        TextView descriptionView;
        ImageButton modifyButton;
        ImageButton removeButton;

        public ViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.title);
            descriptionView = (TextView) view.findViewById(R.id.description);
            modifyButton = (ImageButton) view.findViewById(R.id.modify_button);
            removeButton = (ImageButton) view.findViewById(R.id.remove_button);
        }
    }
}
