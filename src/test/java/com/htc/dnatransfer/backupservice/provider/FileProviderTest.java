/*
 * Checks that FileProvider refuses a caller lacking its open-file permission, both for inserting a
 * token-to-package mapping and for opening a file by token.
 */
package com.htc.dnatransfer.backupservice.provider;

import static org.junit.Assert.assertThrows;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The provider through which other processes open a package's backup file by its token. */
@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {

    /** Without the open-file permission a caller can neither map a token nor open one. */
    @Test
    public void callerWithoutPermissionIsRefused() {
        // No permission is granted in this test, so the provider sees a caller without the one it
        // checks.
        FileProvider provider = Robolectric.setupContentProvider(FileProvider.class);
        ContentValues values = new ContentValues();
        values.put("token", 2);
        values.put("packageName", "com.htc.calendar");

        assertThrows(SecurityException.class, () -> provider.insert(FileProvider.CONTENT_URI, values));
        // The token is the last path segment. Since the insert failed, token 2 is unmapped, yet a
        // SecurityException is expected rather than a missing-file error.
        assertThrows(SecurityException.class,
                () -> provider.openFile(FileProvider.CONTENT_URI.buildUpon().appendPath("2").build(), "r"));
    }
}
