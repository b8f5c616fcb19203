/*
 * Backs up the current static wallpaper through the Android backup API: a live wallpaper ends the
 * backup with nothing written; otherwise the home-screen image is JPEG-encoded and written as one
 * entity. On Android N and later, a lock-screen image is encoded the same way and written as a
 * second entity. The other overrides give the HtcBackupAgent base class this agent's package name,
 * type, label resource and merge flag.
 */
package com.htc.dnatransfer.backupservice.agent;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.app.backup.BackupDataOutput;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.htc.dnatransfer.backupservice.HtcBackupAgent;
import com.htc.dnatransfer.legacy.R;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WallpaperBackupAgent extends HtcBackupAgent {
    
    /**
     * Entity keys that name each image in the backup data set.
     */
    private final String WALLPAPER = "wallpaper";
    private final String WALLPAPER_LOCK = "wallpaper_lock";
    private final String TAG = WallpaperBackupAgent.class.getSimpleName();

    @Override
    public String getAgentPackageName() {
        return "_com.htc.backup.wallpaper";
    }

    @Override
    public int getAgentType() {
        return AGENT_UI_NORMAL;
    }

    @Override
    public int getAgentStringRes() {
        return R.string.agent_name_wallpaper;
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        
        // A non-null WallpaperInfo marks a live wallpaper, so returning here also skips the
        // lock-screen step.
        WallpaperInfo info = wallpaperManager.getWallpaperInfo();
        if(info != null){
            LogUtil.d(TAG, "wallpaper is live wallpaper, skip backup");
            return;
        }
        
        Drawable wallpaperDrawable = wallpaperManager.getDrawable();
        // The drawable is cast to BitmapDrawable to reach its pixels for encoding.
        Bitmap bitmap = ((BitmapDrawable) wallpaperDrawable).getBitmap();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] bitMapData = byteArrayOutputStream.toByteArray();

        try {
            // The header size must equal the byte count passed next; a failed write is only
            // logged, so the lock-screen step still runs.
            data.writeEntityHeader(WALLPAPER, bitMapData.length);
            data.writeEntityData(bitMapData, bitMapData.length);
        } catch (IOException e) {
            LogUtil.d(TAG, e.getMessage());
        }

        // backup lock screen wallpaper
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A null descriptor means no lock-screen file was returned, and that entity is left
            // out.
            ParcelFileDescriptor pfd = wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_LOCK);
            if (pfd != null) {
                LogUtil.d(TAG, "backing up lockscreen wallpaper...");
                Bitmap lockWallpaper = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
                ByteArrayOutputStream lockOutputStream = new ByteArrayOutputStream();
                lockWallpaper.compress(Bitmap.CompressFormat.JPEG, 100, lockOutputStream);
                byte[] lockBitMapData = lockOutputStream.toByteArray();

                try {
                    data.writeEntityHeader(WALLPAPER_LOCK, lockBitMapData.length);
                    data.writeEntityData(lockBitMapData, lockBitMapData.length);
                    // The descriptor is closed only after both lock-screen writes succeed.
                    pfd.close();
                    LogUtil.d(TAG, "backup lockscreen wallpaper finished");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean isMergeToSetting() {
        return true;
    }
}
