package com.garvonor.tasks.calendaracl;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.R;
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
    
    private CalendarInfo mInfo;

    private Adapter mAdapter;
    private ListView mMemberListView;

    private ImageButton mAddMemberButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903068);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mInfo = (CalendarInfo) getIntent().getSerializableExtra("calendar_info");
        if (mInfo == null) {
            finish();
        } else {
            setTitle(mInfo.title);

            mMemberListView = (ListView) findViewById(2131624064);
            mAdapter = new Adapter(this);
            mMemberListView.setAdapter(mAdapter);

            mAddMemberButton = (ImageButton) findViewById(2131624063);

            mAddMemberButton.setOnClickListener(this);
        }
    }

    private void showRemoveMember(final CalendarInfo.MemberInfo member) {
        new AlertDialog.Builder(this)
                .setMessage(getString(2131165326, member.email))
                .setNegativeButton(2131165325, null)
                .setPositiveButton(2131165327, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeMember(member);
                    }
                })
                .show();
    }

    private void removeMember(final CalendarInfo.MemberInfo member) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(2131165329));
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
                    mInfo.members.remove(member);
                    mAdapter.notifyDataSetChanged();
                } else {
                    new AlertDialog.Builder(ManageCalendarActivity.this)
                        .setMessage(2131165328)
                        .show();
                }
            }
        }.execute();
    }

    private void showModifyMember(final CalendarInfo.MemberInfo member) {
        View dialogView = LayoutInflater.from(this).inflate(2130903087, null);
        final RadioGroup permissionLevelView = (RadioGroup) dialogView.findViewById(2131624086);
        permissionLevelView.check(roleToDialogRoleId(member.role));
        new AlertDialog.Builder(this)
            .setTitle(member.email)
            .setView(dialogView)
            .setNegativeButton(2131165323, null)
            .setPositiveButton(2131165324, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String role = dialogRoleIdToRole(permissionLevelView.getCheckedRadioButtonId());
                    setMemberRole(member, role);
                }
            })
            .show();
    }

    private void setMemberRole(final CalendarInfo.MemberInfo member, final String role) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(2131165336));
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
                    member.role = role;
                    mAdapter.notifyDataSetChanged();
                } else {
                    new AlertDialog.Builder(ManageCalendarActivity.this)
                        .setMessage(2131165328)
                        .show();
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        if (v == mAddMemberButton) {
            View dialogView = LayoutInflater.from(this).inflate(2130903086, null);
            final EditText emailView = (EditText) dialogView.findViewById(2131624085);
            final RadioGroup permissionLevelView = (RadioGroup) dialogView.findViewById(2131624086);
            new AlertDialog.Builder(this)
                .setTitle(2131165319)
                .setView(dialogView)
                .setNegativeButton(2131165315, null)
                .setPositiveButton(2131165318, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String role = dialogRoleIdToRole(permissionLevelView.getCheckedRadioButtonId());
                        addMember(emailView.getText().toString(), role);
                    }
                })
                .show();
        }
    }

    private void addMember(final String email, final String role) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(2131165321));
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
                    mInfo.members.add(0, info);
                    mAdapter.notifyDataSetChanged();
                } else {
                    new AlertDialog.Builder(ManageCalendarActivity.this)
                        .setMessage(2131165320)
                        .show();
                }
            }
        }.execute();
    }

    private String dialogRoleIdToRole(int id) {
        switch (id) {
            case 2131624087: return CalendarInfo.ROLE_OWNER;
            case 2131624088: return CalendarInfo.ROLE_WRITER;
            case 2131624089: return CalendarInfo.ROLE_READER;
            case 2131624090: return CalendarInfo.ROLE_FREE_BUSY_READER;
            default: throw new IllegalArgumentException("dialogRoleIdToRole: invalid ID " + id);
        }
    }

    private int roleToDialogRoleId(String role) {
        switch (role) {
            case CalendarInfo.ROLE_OWNER: return 2131624087;
            case CalendarInfo.ROLE_WRITER: return 2131624088;
            case CalendarInfo.ROLE_READER: return 2131624089;
            case CalendarInfo.ROLE_FREE_BUSY_READER: return 2131624090;
            default: throw new IllegalArgumentException("roleToDialogRoleId: invalid role " + role);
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
            return mInfo.members.size();
        }

        @Override
        public Object getItem(int position) {
            return mInfo.members.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(2130903097, parent, false);
                vh = new ViewHolder(convertView);
                mViewHolders.put(convertView, vh);
            } else {
                vh = mViewHolders.get(convertView);
            }

            final CalendarInfo.MemberInfo member = mInfo.members.get(position);

            vh.titleView.setText(member.email);
            vh.descriptionView.setText(getRoleStringId(member.role));

            boolean canEdit = !getAccountEmail().equals(member.email);
            vh.modifyButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);
            vh.removeButton.setVisibility(canEdit ? View.VISIBLE : View.GONE);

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

        private int getRoleStringId(String role) {
            switch (role) {
                case CalendarInfo.ROLE_OWNER:
                    return 2131165331;
                case CalendarInfo.ROLE_READER:
                    return 2131165332;
                case CalendarInfo.ROLE_WRITER:
                    return 2131165334;
                case CalendarInfo.ROLE_FREE_BUSY_READER:
                    return 2131165330;
                default:
                    return 2131165333;
            }
        }
    }

    private static class ViewHolder {
        TextView titleView;
        TextView descriptionView;
        ImageButton modifyButton;
        ImageButton removeButton;

        public ViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.title);
            descriptionView = (TextView) view.findViewById(2131624106);
            modifyButton = (ImageButton) view.findViewById(2131624107);
            removeButton = (ImageButton) view.findViewById(2131624108);
        }
    }
}
