package android.app.wallpaper;

/**
 * Empty placeholder: Robolectric 4.18.1's ShadowWallpaperManager names this class, which the SDK 35
 * android-all jar lacks, so WallpaperManager can't load under the tests without it.
 */
public class WallpaperDescription {
}
