package com.google.android.gms.auth;

import android.content.Intent;

/** Stand-in for Play services' auth failure that the user can resolve through an intent. */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent == null ? null : new Intent(mIntent);
    }
}
