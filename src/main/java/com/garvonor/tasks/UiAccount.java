package com.garvonor.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.garvonor.tasks.commands.CommandQueue;
import com.garvonor.tasks.commands.CommandSync;

/**
 * UiAccount is a static variable accessor that contains a reference to the Account variable for
 * use in the UI.
 *
 */
public class UiAccount {
    private static Account mAccount;
    private static Handler mHandler;
    private static PowerManager mPM;
    private static PowerManager.WakeLock mPokeLock;
    private static PowerManager.WakeLock mSyncLock;
    public static int latestId = 1;

    /**
     * A command queue for use in the UI thread.
     */
    public static CommandQueue uiQueue;

    /**
     * Gets the account instance held in this static class. May be null.
     * @return The account instance held in this static class, or null if one has not been created.
     */
    public static Account get() {
        return mAccount;
    }

    /**
     * Gets the active data instance for the account.
     * @return A data instance for the account.
     */
    public static IguanaData data() {
        // Throws NullPointerException when no account is held; check valid() first. dataSync() has
        // the same precondition.
        return mAccount.data;
    }

    /**
     * Gets an object that can be used for synchronization. Synchronizing on this method's returned
     * object will ensure serialized operation with Account methods that manipulate
     * the account data.
     * @return An object that can be used for synchronization.
     */
    public static Object dataSync() {
        return mAccount.dataSync;
    }

    /**
     * The account held here when it is email's, so that its data is read in memory; otherwise
     * email's account with its cached data. Null when neither has data.
     */
    public static Account getOrLoad(String email) {
        Account account = mAccount != null && mAccount.email.equals(email) ? mAccount : new Account(email);
        return account.data != null || account.loadCached() ? account : null;
    }

    /**
     * Checks to see if an account is currently held.
     * @return True if an account is held, false if it is null.
     */
    public static boolean valid() {
        return mAccount != null;
    }

    /**
     * Runnable that starts a sync once the poke delay has passed.
     */
    private static Runnable mSyncRunnable = new Runnable() {
        @SuppressLint("Wakelock")
        @Override
        public void run() {

            // If the poke wake lock is still held, release it - we don't need to keep the device awake for that.
            if(mPokeLock.isHeld()) mPokeLock.release();

            // This lock has no timeout and is released only by mSyncListener when the sync ends,
            // so the two must stay paired.
            mSyncLock.acquire(); // Acquire partial wakelock while sync operation is active. Will be released after OnSyncListener#onSyncEnd.
            // The listener removes itself in onSyncEnd, so each poke-driven sync registers it
            // once.
            mAccount.addSyncListener(mSyncListener); // Add one-shot sync listener so that wake lock can be cleaned up when done.
            Log.e("UiAccount", "Sync started from UI poke.");
            sync();
        }
    };

    /**
     * OnSyncListener that simply releases the sync wake lock when the sync process is finished.
     */
    private static Account.OnSyncListener mSyncListener = new Account.OnSyncListener() {
        @Override
        public void onSyncBegin() { }

        @Override
        public void onSyncEnd(boolean success) {
            // Remove this listener so that the next sync can start fresh.
            mAccount.removeSyncListener(mSyncListener);

            // Release the wake lock if it's still being held.
            if(mSyncLock.isHeld()) mSyncLock.release();
        }
    };

    /**
     * Sets the active account to the given argument and replaces the ui queue's account instance
     * with the new one.
     * @param newAccount The new account instance.
     */
    public static void setAccount(Account newAccount) {
        mAccount = newAccount;
        uiQueue.updateAccount(mAccount);
    }

    /**
     * Initializes the handler, queue and wake locks that will be needed to complete the pokes later.
     */
    public static void init() {
        // The Handler binds to the calling thread's Looper, so init must run on a thread that has
        // one, and mSyncRunnable runs there. init must also precede setAccount, pokeSync and sync,
        // which use the objects created here.
        mHandler = new Handler();

        // mAccount may still be null here; setAccount later hands the real account to the queue.
        uiQueue = new CommandQueue(mAccount, false);

        mPM = (PowerManager)App.singleton.getSystemService(Context.POWER_SERVICE);
        mPokeLock = mPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GTI_Poke");
        mSyncLock = mPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GTI_PokeSync");
    }

    /**
     * Pokes the account to sync after a 2.5 second delay, held by runnables in the main thread looper.
     * If another call to pokeSync is made, the countdown will be reset by 2.5 seconds on each call.
     */
    public static void pokeSync() {
        // Acquire a temporary wake lock for the poke so that we can delay a true sync without releasing
        //   the device from the Wakelock state.
        mPokeLock.acquire(2500);

        // Removing the pending runnable before posting restarts the countdown: pokes at 0 s and 2
        // s start one sync at 4.5 s.
        mHandler.removeCallbacks(mSyncRunnable);
        mHandler.postDelayed(mSyncRunnable, 2500);
    }

    /**
     * Adds a sync command onto the ui command queue. This should be called when the user explicitly
     * wants to start a sync operation.
     */
    public static void sync() {
        uiQueue.add(new CommandSync(null));
    }

    /**
     * Pokes account to ask it to queue a save operation and pokeSync.
     */
    public static void poke() {
        mAccount.poke();
        pokeSync();

        // Asks the widget provider to refresh all widgets after local data changed.
        App.singleton.sendBroadcast(new Intent(App.singleton, WidgetProvider.class).setAction(WidgetProvider.ACTION_UPDATE_ALL));
    }
}
