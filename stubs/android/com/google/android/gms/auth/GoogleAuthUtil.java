package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

/**
 * Stand-in for Play services' token helper: tokens come from the device's AccountManager (the
 * application's, as Play services serves the whole device), for the
 * Google account of the given name.
 */
public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        AccountManager manager = AccountManager.get(context.getApplicationContext());
        Account account = new Account(accountName, GOOGLE_ACCOUNT_TYPE);
        try {
            // Unlike Play services, this goes through the device's authenticator for com.google
            // accounts, so without one installed getResult throws AuthenticatorException, reported
            // as GoogleAuthException.
            Bundle result = manager.getAuthToken(account, scope, null, false, null, null).getResult();
            String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (token != null) return token;
            Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
            if (intent != null) throw new UserRecoverableAuthException("NeedPermission", intent);
            throw new GoogleAuthException("No token for " + accountName);
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new GoogleAuthException(e.toString());
        }
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context.getApplicationContext()).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
