/*
 * Lists the Google accounts on the device with one extra row for adding an account, and opens
 * MainActivity for the account chosen. AccountsAdapter reads the rows from AccountManager itself,
 * while mAccounts keeps the same query here so that a tapped position maps to an account.
 * updateData refreshes both on create, on resume and after an account is added. Tapping the last
 * row starts the system add-account flow.
 */
package com.garvonor.tasks;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class AccountsActivity extends BaseActivity {
    private AccountsAdapter mAdapter;
    private ListView mListView;
    /**
     * Holds the same accounts as the adapter, in the same order; its length is the position of the
     * add row.
     */
    private android.accounts.Account[] mAccounts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_choose);

        Utils.setRoboto(getWindow().getDecorView().findViewById(android.R.id.content));

        mListView = (ListView)findViewById(R.id.list);
        mAdapter = new AccountsAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pickAccount(position);
            }
        });

        // Starts from the array retained across a configuration change; updateData reads the
        // accounts again whenever the rows are refreshed.
        mAccounts = (android.accounts.Account[])getLastCustomNonConfigurationInstance();
        if(mAccounts == null) {
            mAccounts = AccountManager.get(this).getAccountsByType("com.google");
        }

        setTitle("Choose an account");
        updateData();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateData();
    }

    void updateData() {
        // The rows come live from AccountManager, so the taps are read against the same accounts.
        mAccounts = AccountManager.get(this).getAccountsByType("com.google");
        // Redraws the rows, which the adapter reads again from AccountManager.
        mAdapter.notifyDataSetChanged();

        int bgColor = App.singleton.theme.getActivityBackgroundColor();
        // A negative value is not applied, so the layout keeps its own background.
        if(bgColor > -1) {
            mListView.setBackgroundColor(bgColor);
        }
    }

    private void pickAccount(int pos) {
        // The last row is the "Add account..." entry
        if(pos == mAccounts.length) {
            AccountManager am = (AccountManager)getSystemService(ACCOUNT_SERVICE);
            // Once the add flow ends, whether or not it succeeded, the callback reads the accounts
            // again and refreshes the list.
            am.addAccount("com.google", "oauth2:https://www.googleapis.com/auth/tasks https://www.googleapis.com/auth/plus.me email", null, null, this, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    AccountManager am = AccountManager.get(AccountsActivity.this);
                    mAccounts = am.getAccountsByType("com.google");
                    updateData();
                }
            }, null);
        } else {
            android.accounts.Account account = mAccounts[pos];

            Intent intent = new Intent(this, MainActivity.class);
            // MainActivity receives the account name under account_id, together with main_pick set
            // to true.
            intent.putExtra("account_id", account.name);
            intent.putExtra("main_pick", true);
            startActivity(intent);
        }
    }

    @Override
    public android.accounts.Account[] onRetainCustomNonConfigurationInstance() {
        return mAccounts;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_accounts, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_settings) {
            App.singleton.openSettings();
        } else if(id == R.id.action_feedback) {
            App.singleton.openFeedbackDialog(this);
        } else if(id == R.id.action_share) {
            App.singleton.openShare();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
