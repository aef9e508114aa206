package com.google.android.gms.common;

import android.app.PendingIntent;

/** Stand-in for the outcome of a failed GoogleApiClient connection. */
public class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;

    private final int mErrorCode;
    private final PendingIntent mResolution;
    private final Runnable mOnResolve;

    /** onResolve runs when the app asks for the resolution to start it. */
    public ConnectionResult(int errorCode, PendingIntent resolution, Runnable onResolve) {
        mErrorCode = errorCode;
        mResolution = resolution;
        mOnResolve = onResolve;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    public PendingIntent getResolution() {
        if (mOnResolve != null) mOnResolve.run();
        return mResolution;
    }
}
