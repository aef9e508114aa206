/*
 * Runs one sync of the stored account ("account.name") on its own thread when the sync action
 * arrives, whether from the repeating alarm or the widget's refresh button. goAsync keeps the
 * broadcast open until the thread ends. The worker loads the account's cached data, authorizes it,
 * runs a CommandSync tagged "background", then stores the time and whether it succeeded.
 */
package com.garvonor.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvonor.tasks.commands.CommandBase;
import com.garvonor.tasks.commands.CommandSync;
import com.garvonor.tasks.prefs.Preferences;

/**
 * Syncs the chosen account off the main thread when the background sync alarm fires (or when
 * asked directly), and records when it ran and whether it worked.
 */
public class BackgroundSyncReceiver extends BroadcastReceiver {
    public static final String ACTION_SYNC = "com.garvonor.tasks.actions.SYNC";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Any other action is ignored.
        if (!ACTION_SYNC.equals(intent.getAction())) return;
        final String accountName = new Preferences(context).getString("account.name", null);
        // No account chosen yet, so there is nothing to sync.
        if (accountName == null) return;
        // The receiver returns at once while the thread works; finish in the finally closes the
        // broadcast even if sync throws.
        final PendingResult pending = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sync(context, accountName);
                } finally {
                    pending.finish();
                }
            }
        }, "BackgroundSync").start();
    }

    private static void sync(Context context, String accountName) {
        Account account = new Account(accountName);
        account.loadCached();
        boolean success = false;
        // When authorization fails, the sync is skipped and success stays false, but the attempt
        // is still recorded below.
        if (account.authorize(context)) {
            CommandSync sync = new CommandSync(null);
            sync.setSyncTag("background");
            sync.account = account;
            CommandBase.ReturnData result = sync.execute();
            success = result.success;
        }
        new Preferences(context).edit()
                .putLong("lastBackgroundSyncTime", System.currentTimeMillis())
                .putBoolean("lastBackgroundSyncSuccess", success)
                .commit();
    }
}
