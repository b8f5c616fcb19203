/*
 * Backs up the list of installed non-system applications as a flat stream of entities. The stream
 * starts with one version entity, then has a group of four entities for each package without
 * FLAG_SYSTEM: package name, label, version code and icon image. Keys repeat from app to app, so a
 * reader can only pair entities into groups by their order. Every run writes the full list;
 * oldState and newState are not read or written.
 */
package com.htc.dnatransfer.backupservice.agent;

import android.app.backup.BackupDataOutput;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;

import com.htc.dnatransfer.backupservice.HtcBackupAgent;
import com.htc.dnatransfer.legacy.R;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class AppListBackupAgent extends HtcBackupAgent {

    /**
     * Sent as the bytes of the first entity, under KEY_VERSION, before any application entities.
     */
    private static final String VERSION = "1.0";
    public static final String PACKAGE_NAME = "com.htc.applist.backup";

    private static final String KEY_VERSION = "version";
    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_APP_NAME = "appName";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_ICON_PATH = "iconPath";

    private static final String TAG = AppListBackupAgent.class.getSimpleName();

    @Override
    public String getAgentPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    public int getAgentStringRes() {
        return R.string.nn_applications;
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        // first write version
        PackageManager pm = getPackageManager();
        // getBytes() uses the platform default charset, UTF-8 on Android, so "1.0" gives a 3-byte
        // entity.
        byte[] buffer = VERSION.getBytes();
        data.writeEntityHeader(KEY_VERSION,
                buffer.length);
        data.writeEntityData(buffer,
                buffer.length);

        // then write all installed applications
        List<PackageInfo> pkgList = pm.getInstalledPackages(0);
        for (PackageInfo info : pkgList) {
            // Packages with FLAG_SYSTEM set, including system apps that have received updates, are
            // skipped.
            if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                writeApplicationInfo(data, info.versionCode,
                        info.applicationInfo);
            }
        }
    }

    /**
     * Writes one app's four entities in a fixed order, each header giving the exact byte count of
     * the data written right after it. If a write throws IOException, the rest of this app's
     * entities are skipped and only a warning is logged, so that group can be shorter than four.
     * The loop in onBackup still goes on to the next app.
     */
    private void writeApplicationInfo(BackupDataOutput data, int versionCode,
            ApplicationInfo appInfo) {

        PackageManager pm = getPackageManager();

        try {
            byte[] buffer;
            buffer = appInfo.packageName.getBytes();
            data.writeEntityHeader(KEY_PACKAGE_NAME,
                    buffer.length);
            data.writeEntityData(buffer,
                    buffer.length);

            buffer = appInfo.loadLabel(pm).toString().getBytes();
            data.writeEntityHeader(KEY_APP_NAME,
                    buffer.length);
            data.writeEntityData(buffer,
                    buffer.length);

            // The version code is sent as decimal text; for example, 42 becomes the two bytes
            // "42".
            buffer = String.valueOf(versionCode).getBytes();
            data.writeEntityHeader(KEY_APP_VERSION,
                    buffer.length);
            data.writeEntityData(buffer,
                    buffer.length);

            buffer = getIconRawData(pm, appInfo);
            data.writeEntityHeader(KEY_ICON_PATH,
                    buffer.length);
            data.writeEntityData(buffer,
                    buffer.length);

        } catch (IOException e) {
            LogUtil.w(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns the app icon as JPEG bytes at quality 100. JPEG keeps no alpha channel.
     */
    private byte[] getIconRawData(PackageManager pm, ApplicationInfo info) {
        Drawable icon = info.loadIcon(pm);
        // An icon that is not a BitmapDrawable (adaptive, vector) is drawn into a bitmap of its size.
        Bitmap bitmap;
        if (icon instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) icon).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

}
