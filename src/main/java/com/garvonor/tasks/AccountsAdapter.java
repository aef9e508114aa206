/*
 * Supplies the chooser's rows straight from AccountManager: one row per Google account plus a last
 * row whose item is null and whose label reads Add account.... Count and items are requested again
 * on every call, so the list follows accounts added or removed since the last refresh.
 */
package com.garvonor.tasks;

import android.accounts.AccountManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garvonor.tasks.prefs.Preferences;

public class AccountsAdapter extends BaseAdapter {
    private Context mContext;
    private Preferences mPrefs;
    private AccountManager mAccountManager;

    public AccountsAdapter(Context context) {
        mContext = context;
        mPrefs = new Preferences(mContext);
        mAccountManager = AccountManager.get(mContext);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list passes one and inflates a new row only otherwise.
        View v = convertView;
        if(v == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.simple_text_item, null);
        }

        TextView txtName = (TextView)v.findViewById(R.id.title);

        android.accounts.Account account = (android.accounts.Account)getItem(position);
        if(account != null) {
            txtName.setText(account.name);
        } else {
            txtName.setText("Add account...");
        }
        
        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    // One extra row for the "Add account..." entry
    @Override
    public int getCount() {
        return mAccountManager.getAccountsByType("com.google").length + 1;
    }

    @Override
    public Object getItem(int position) {
        // The last position maps to null, which getView shows as the add row.
        if(position == getCount() - 1) {
            return null;
        }
        return mAccountManager.getAccountsByType("com.google")[position];
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id can point to a different account after accounts change.
        return position;
    }
}
