package com.google.android.gms.auth;

import android.content.Intent;

/** Stand-in: Play services missing or out of date. The stand-in never throws it. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int mStatusCode;

    GooglePlayServicesAvailabilityException(int statusCode, String message, Intent intent) {
        super(message, intent);
        mStatusCode = statusCode;
    }

    public int getConnectionStatusCode() {
        return mStatusCode;
    }
}
