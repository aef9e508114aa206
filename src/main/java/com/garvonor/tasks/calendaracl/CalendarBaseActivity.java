package com.garvonor.tasks.calendaracl;

import android.os.Bundle;

import com.garvonor.tasks.App;
import com.garvonor.tasks.BaseActivity;
import com.garvonor.tasks.UiAccount;
import com.garvonor.tasks.prefs.Preferences;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.CalendarScopes;

import java.util.Collections;

/**
 * Base of the calendar sharing screens: mService is a Calendar client for the app's account,
 * ready after onCreate. When access must first be granted, its calls throw
 * UserRecoverableAuthIOException, whose intent the screens start with request code 1001.
 */
public class CalendarBaseActivity extends BaseActivity {
    protected Calendar mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                Collections.singleton(CalendarScopes.CALENDAR));
        credential.setSelectedAccountName(getAccountEmail());
        mService = new Calendar.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(), credential)
                .setApplicationName(App.singleton.getIdentity())
                .setRootUrl(App.serverUrl(Calendar.DEFAULT_ROOT_URL))
                .build();
    }

    /** The email of the account the app is using. */
    protected String getAccountEmail() {
        return UiAccount.valid() ? UiAccount.get().email : new Preferences(this).getString("account.name", null);
    }
}
