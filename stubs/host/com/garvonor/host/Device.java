package com.garvonor.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.content.Intent;

import com.android.vending.billing.UnpaidBillingService;
import com.garvonor.tasks.App;
import com.google.api.services.calendar.CalendarScopes;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * The device's part, set up around the app inside Robolectric: the local server that the app's
 * server addresses point at, Google accounts in the AccountManager with the access tokens that
 * the server knows them by, the store's billing service (the unpaid stand-in), the media player,
 * an accelerometer, the contacts and the calendar.
 */
public final class Device {
    /** Every scope the app asks the AccountManager for. */
    public static final String[] SCOPES = {
            "oauth2:https://www.googleapis.com/auth/tasks https://www.googleapis.com/auth/plus.me email",
            "oauth2:https://www.googleapis.com/auth/plus.me email",
            "oauth2: " + CalendarScopes.CALENDAR,
    };

    public final Application app;
    public final LocalServer server;
    /** The key pair the store signs purchases with; its billing service here never sells. */
    public final KeyPair storeKeys;
    public final DeviceContacts contacts;
    public final DeviceCalendar calendar;

    public Device(Application app) throws IOException {
        this.app = app;
        try {
            storeKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        server = new LocalServer(storeKeys.getPublic());
        System.setProperty(App.SERVER_PROPERTY, server.url());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(UnpaidBillingService.BIND_ACTION).setPackage(UnpaidBillingService.PACKAGE),
                new ComponentName(UnpaidBillingService.PACKAGE, UnpaidBillingService.class.getName()),
                new UnpaidBillingService());
        // The app's sounds are short tones; the media player plays any of them for 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        contacts = Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY).get();
        calendar = Robolectric.buildContentProvider(DeviceCalendar.class).create(CalendarContract.AUTHORITY).get();
    }

    /** Adds a Google account to the device; its token for every scope is "token-" + email. */
    public void addAccount(String email) {
        Account account = new Account(email, "com.google");
        AccountManager manager = AccountManager.get(app);
        shadowOf(manager).addAuthenticator("com.google");
        shadowOf(manager).addAccount(account);
        for (String scope : SCOPES) manager.setAuthToken(account, scope, "token-" + email);
        server.addUser(email, "token-" + email);
    }

    public void shutDown() {
        server.stop();
        System.clearProperty(App.SERVER_PROPERTY);
    }
}
