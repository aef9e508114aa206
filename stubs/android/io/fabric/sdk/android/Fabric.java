package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/** Stand-in for the kit loader of crash reporting; it only notes the kits it is given. */
public final class Fabric {
    public static class Kit {
    }

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) Log.d("Fabric", "kit " + kit.getClass().getSimpleName());
    }
}
