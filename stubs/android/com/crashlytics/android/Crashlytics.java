package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

/** Stand-in for the crash reporting kit; crash reports are not rebuilt. */
public class Crashlytics extends Fabric.Kit {
}
