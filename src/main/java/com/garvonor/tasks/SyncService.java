package com.garvonor.tasks;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the platform the app's SyncAdapter, which it calls for the device's Google accounts.
 */
public class SyncService extends Service {
    private static SyncAdapter sSyncAdapter;

    @Override
    public synchronized void onCreate() {
        if (sSyncAdapter == null) sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
