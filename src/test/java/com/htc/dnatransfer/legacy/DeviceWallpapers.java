/*
 * Stands in for WallpaperManager in tests, serving a home and a lock wallpaper that tests may set
 * through the public static fields. Each one not set is made once on first use, as a small plain
 * bitmap, and kept. The drawable call and the file call both draw on the same two bitmaps, so a
 * test sees one image per screen whichever way the app reads it.
 */
package com.htc.dnatransfer.legacy;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's wallpapers, a plain image each unless a test sets them. Robolectric 4.18.1's own
 * WallpaperManager shadow names an API 36 class and cannot load on API 35, so this one stands in for it.
 */
@Implements(WallpaperManager.class)
public class DeviceWallpapers {
    public static Bitmap home;
    public static Bitmap lock;

    /**
     * FLAG_LOCK gets the lock bitmap; any other value, FLAG_SYSTEM included, gets the home one. A
     * missing bitmap is created here and stored in its field, so later calls return the same
     * object.
     */
    private static Bitmap wallpaper(int which) {
        if (which == WallpaperManager.FLAG_LOCK) {
            return lock != null ? lock : (lock = plain(Color.BLUE));
        }
        return home != null ? home : (home = plain(Color.GREEN));
    }

    /**
     * 36 by 64 pixels, every pixel set to the one color.
     */
    private static Bitmap plain(int color) {
        Bitmap bitmap = Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * A null info tells callers the wallpaper is a static image, not a live one.
     */
    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return null;
    }

    @Implementation
    protected Drawable getDrawable() {
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), wallpaper(WallpaperManager.FLAG_SYSTEM));
    }

    /**
     * Rewrites the cache file "wallpaper" plus the flag on every call, as a PNG at full quality,
     * and only then opens it read-only.
     */
    @Implementation
    protected ParcelFileDescriptor getWallpaperFile(int which) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wallpaper" + which);
        try (FileOutputStream out = new FileOutputStream(file)) {
            wallpaper(which).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
