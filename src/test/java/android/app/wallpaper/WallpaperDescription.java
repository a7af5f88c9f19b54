package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class in its method
 * signatures; android-all 15 lacks it, so WallpaperManager could not be used on SDK 35 at all.
 */
public class WallpaperDescription {
}
