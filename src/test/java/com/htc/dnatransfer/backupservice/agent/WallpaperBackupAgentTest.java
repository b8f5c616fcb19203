package com.htc.dnatransfer.backupservice.agent;

import static org.junit.Assert.assertEquals;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;

import com.htc.dnatransfer.backupservice.AgentRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperBackupAgentTest.DeviceWallpapers.class)
public class WallpaperBackupAgentTest {

    /** The home and lock screen wallpapers as JPEG images. */
    @Test
    public void wallpapersAreWrittenAsJpeg() throws Exception {
        DeviceWallpapers.home = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        DeviceWallpapers.lock = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);

        Map<String, byte[]> out = AgentRunner.backup(new WallpaperBackupAgent());

        assertEquals(Arrays.asList("wallpaper", "wallpaper_lock"), Arrays.asList(out.keySet().toArray()));
        Bitmap home = BitmapFactory.decodeByteArray(out.get("wallpaper"), 0, out.get("wallpaper").length);
        assertEquals(40, home.getWidth());
        Bitmap lock = BitmapFactory.decodeByteArray(out.get("wallpaper_lock"), 0, out.get("wallpaper_lock").length);
        assertEquals(10, lock.getHeight());
    }

    /**
     * The device's wallpapers. Robolectric 4.18.1's own WallpaperManager shadow names an API 36
     * class and cannot load on API 35, so this one stands in for it.
     */
    @Implements(WallpaperManager.class)
    public static class DeviceWallpapers {
        static Bitmap home;
        static Bitmap lock;

        @Implementation
        protected WallpaperInfo getWallpaperInfo() {
            return null;
        }

        @Implementation
        protected Drawable getDrawable() {
            return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), home);
        }

        @Implementation
        protected ParcelFileDescriptor getWallpaperFile(int which) throws IOException {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wallpaper" + which);
            try (FileOutputStream out = new FileOutputStream(file)) {
                (which == WallpaperManager.FLAG_LOCK ? lock : home).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
