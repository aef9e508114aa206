package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/** Stand-in for the analytics tracker; analytics are not rebuilt. Hits go to the log. */
public class Tracker {
    public void send(Map<String, String> hit) {
        Log.d("Tracker", hit.toString());
    }
}
