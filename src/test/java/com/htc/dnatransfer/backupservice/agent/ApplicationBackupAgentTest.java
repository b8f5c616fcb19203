/*
 * Checks that ApplicationBackupAgent writes only user apps as records. The test writes a six-byte
 * file that serves as both packages' APK, installs a backup-allowed user app and a system app,
 * calls genApplicationsInfo, and then runs the backup. The "file_segment" entity must hold only
 * the user app's newline-separated record: APK path, size 6, package name, label, version 7 and a
 * final field of 11. "size_data" must hold the total size, 6.
 */
package com.htc.dnatransfer.backupservice.agent;

import static com.htc.dnatransfer.backupservice.AgentRunner.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.htc.dnatransfer.backupservice.AgentRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * Robolectric supplies the application and the shadow PackageManager used by install.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationBackupAgentTest {

    /** Installed user apps (not system ones) as apk/size/package/label/version/flags records. */
    @Test
    public void installedAppsBecomeApkRecords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), "notes.apk");
        // Six zero bytes give both packages an APK of known size; the expected size 6 comes from
        // here.
        Files.write(apk.toPath(), new byte[6]);
        install("com.example.notes", apk, ApplicationInfo.FLAG_ALLOW_BACKUP, "com.example.notes.Agent");
        // Same APK, label and version as the user app, so only the system flag can keep it out of
        // the record.
        install("com.example.system", apk, ApplicationInfo.FLAG_SYSTEM, null);
        // what the estimate does before the backup
        ApplicationBackupAgent.genApplicationsInfo(app);

        Map<String, byte[]> out = AgentRunner.backup(new ApplicationBackupAgent());

        assertEquals(apk.getPath() + "\n6\ncom.example.notes\nNotes\n7\n11", text(out.get("file_segment")));
        assertEquals("6", text(out.get("size_data")));
    }

    /**
     * Installs a package whose label is always "Notes" and version always 7, with the given flags,
     * backup agent name and APK path.
     */
    private static void install(String packageName, File apk, int flags, String backupAgent) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 7;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        info.applicationInfo.flags = flags;
        info.applicationInfo.backupAgentName = backupAgent;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
