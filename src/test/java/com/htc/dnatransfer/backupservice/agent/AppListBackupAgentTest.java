/*
 * Checks that AppListBackupAgent lists an installed user app with its icon. The test installs a
 * package with a label and version in the shadow PackageManager, runs the agent through
 * AgentRunner.entities, and collects the "packageName" and "iconPath" entities in order. It
 * requires the installed package to be listed, one icon per package, and every icon to carry the
 * JPEG start bytes.
 */
package com.htc.dnatransfer.backupservice.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.htc.dnatransfer.backupservice.AgentRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric provides the shadow PackageManager the app is installed into.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListBackupAgentTest {

    /** A user app with the default (adaptive) launcher icon: its name, version and icon as a JPEG. */
    @Test
    public void appWithDefaultIconIsListed() throws Exception {
        // No icon is set, so the default launcher icon is the one the agent has to encode.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.versionCode = 7;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.notes";
        info.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        List<String> packages = new ArrayList<>();
        List<byte[]> icons = new ArrayList<>();
        // entities is used, not backup, because "packageName" and "iconPath" repeat once per app
        // and a map would keep only the last.
        for (BackupDataEntity entity : AgentRunner.entities(new AppListBackupAgent())) {
            if (entity.key().equals("packageName")) {
                packages.add(AgentRunner.text(entity.data()));
            } else if (entity.key().equals("iconPath")) {
                icons.add(entity.data());
            }
        }

        // this app and the installed one, each with its icon; a JPEG starts with FF D8
        assertTrue(packages.toString(), packages.contains("com.example.notes"));
        // Equal counts show that every listed package, including the test app itself, came with an
        // icon entity.
        assertEquals(packages.size(), icons.size());
        for (byte[] icon : icons) {
            // Masking with 0xff compares the unsigned byte values, since Java bytes are signed.
            assertTrue(icon.length > 2 && (icon[0] & 0xff) == 0xff && (icon[1] & 0xff) == 0xd8);
        }
    }
}
