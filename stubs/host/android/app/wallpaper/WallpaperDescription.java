package android.app.wallpaper;

/**
 * Stand-in for an Android 16 class that Robolectric's wallpaper shadow names; Android 15, the
 * host's SDK, lacks it, and without it the shadow (and so WallpaperManager) cannot load.
 */
public final class WallpaperDescription {
}
