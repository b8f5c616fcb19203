/*
 * Checks PackageManagerBackupAgent's output for a set of package names. Only com.android.mms is
 * installed, with version 5 and one three-byte signature, so com.htc.sdm must produce no entity.
 * The keys must be "@meta@" followed by the installed package. "@meta@" holds the SDK int and the
 * incremental build string. The package entity holds the version, the signature count and then
 * each signature as a length followed by its bytes, all in DataOutput form.
 */
package com.htc.dnatransfer.backupservice.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;

import com.htc.dnatransfer.backupservice.AgentRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/**
 * Robolectric supplies the shadow PackageManager and the Build values compared here.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageManagerBackupAgentTest {

    /** The platform version, then version and signatures of each agent name that is an installed package. */
    @Test
    public void metadataAndInstalledPackagesAreWritten() throws Exception {
        PackageInfo mms = new PackageInfo();
        mms.packageName = "com.android.mms";
        mms.versionCode = 5;
        // A signature of three known bytes makes the length prefix and the content easy to check.
        mms.signatures = new Signature[] { new Signature(new byte[] { 1, 2, 3 }) };
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mms);

        Map<String, byte[]> out = AgentRunner.backup(
                new PackageManagerBackupAgent(new HashSet<>(Arrays.asList("com.android.mms", "com.htc.sdm"))));

        // Key order comes from AgentRunner's LinkedHashMap, so "@meta@" must be written first and
        // the missing package not at all.
        assertEquals(Arrays.asList("@meta@", "com.android.mms"), Arrays.asList(out.keySet().toArray()));
        DataInputStream meta = new DataInputStream(new ByteArrayInputStream(out.get("@meta@")));
        assertEquals(Build.VERSION.SDK_INT, meta.readInt());
        assertEquals(Build.VERSION.INCREMENTAL, meta.readUTF());
        DataInputStream pkg = new DataInputStream(new ByteArrayInputStream(out.get("com.android.mms")));
        assertEquals(5, pkg.readInt());
        // The signature count of 1 comes before the length-prefixed bytes of the only signature.
        assertEquals(1, pkg.readInt());
        byte[] signature = new byte[pkg.readInt()];
        pkg.readFully(signature);
        assertArrayEquals(new byte[] { 1, 2, 3 }, signature);
    }
}
