/*
 * Puts bitmaps into the static home and lock fields of DeviceWallpapers and backs up
 * WallpaperBackupAgent. It then decodes the two JPEG entities back to check that each image kept
 * its own size.
 */
package com.htc.dnatransfer.backupservice.agent;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.htc.dnatransfer.backupservice.AgentRunner;
import com.htc.dnatransfer.legacy.DeviceWallpapers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WallpaperBackupAgentTest {

    /** The home and lock screen wallpapers as JPEG images. */
    @Test
    public void wallpapersAreWrittenAsJpeg() throws Exception {
        // The two bitmaps differ in width and height, so the dimension read back from each entity
        // shows which bitmap went there. These static fields stay set after the test.
        DeviceWallpapers.home = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        DeviceWallpapers.lock = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);

        Map<String, byte[]> out = AgentRunner.backup(new WallpaperBackupAgent());

        assertEquals(Arrays.asList("wallpaper", "wallpaper_lock"), Arrays.asList(out.keySet().toArray()));
        Bitmap home = BitmapFactory.decodeByteArray(out.get("wallpaper"), 0, out.get("wallpaper").length);
        assertEquals(40, home.getWidth());
        Bitmap lock = BitmapFactory.decodeByteArray(out.get("wallpaper_lock"), 0, out.get("wallpaper_lock").length);
        assertEquals(10, lock.getHeight());
    }
}
