package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in for app indexing; the index is not rebuilt. Reported actions go to the log. */
public final class AppIndex {
    public static final Api API = new Api("AppIndex.API");
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }

    public static final class AppIndexApi {
        public void end(GoogleApiClient client, Action action) {
            Log.d("AppIndex", action.type + " " + action.object.url + " " + action.status);
        }
    }
}
