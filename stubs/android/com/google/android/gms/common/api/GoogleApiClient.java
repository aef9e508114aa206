package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' client; sign-in is not rebuilt. It connects at once as the account
 * named on the builder, else as the signed-in default account, else as the device's first Google
 * account unless the user signed out. Otherwise it fails with SIGN_IN_REQUIRED, whose resolution
 * is the device's account chooser; asking for that resolution signs the user back in.
 * Callbacks arrive on the main thread.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private static final String PREFS = "gms_stand_in";
    private static final String SIGNED_OUT = "signed_out";

    private final Context mContext;
    private final String mAccountName;
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mConnectedAccount;

    GoogleApiClient(Builder builder) {
        mContext = builder.mContext.getApplicationContext();
        mAccountName = builder.mAccountName;
        mCallbacks.addAll(builder.mCallbacks);
        mFailedListeners.addAll(builder.mFailedListeners);
    }

    /**
     * The real client calls onConnected at once for callbacks registered while it is connected;
     * this one only adds them, so they hear only later connects.
     */
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.add(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        mFailedListeners.add(listener);
    }

    /**
     * Unlike Play services, where connect on a connected client does nothing and isConnecting is
     * true until the callback, each call here posts the callbacks again, and isConnected turns
     * true before onConnected arrives.
     */
    public void connect() {
        String account = mAccountName != null ? mAccountName
                : prefs().getBoolean(SIGNED_OUT, false) ? null : firstGoogleAccount();
        if (account != null) {
            mConnectedAccount = account;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks)) callbacks.onConnected(null);
                }
            });
        } else {
            final ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                    firstGoogleAccount() == null ? null : chooserIntent(), new Runnable() {
                @Override
                public void run() {
                    prefs().edit().putBoolean(SIGNED_OUT, false).apply();
                }
            });
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (OnConnectionFailedListener listener : new ArrayList<>(mFailedListeners)) listener.onConnectionFailed(result);
                }
            });
        }
    }

    private PendingIntent chooserIntent() {
        return PendingIntent.getActivity(mContext, 0, AccountManager.newChooseAccountIntent(null, null,
                new String[]{"com.google"}, null, null, null, null), PendingIntent.FLAG_IMMUTABLE);
    }

    public void disconnect() {
        mConnectedAccount = null;
    }

    public boolean isConnected() {
        return mConnectedAccount != null;
    }

    public boolean isConnecting() {
        return false;
    }

    /** The account this client is connected as, or null. */
    public String getAccountName() {
        return mConnectedAccount;
    }

    /** Forgets the signed-in account, so that the next connect asks to sign in. */
    public void clearDefaultAccount() {
        prefs().edit().putBoolean(SIGNED_OUT, true).apply();
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String firstGoogleAccount() {
        Account[] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }

    public static class Builder {
        private final Context mContext;
        private String mAccountName;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * APIs and scopes are ignored, and build does not check that one was added, where the real
         * builder throws IllegalStateException without an API.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            mAccountName = accountName;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
