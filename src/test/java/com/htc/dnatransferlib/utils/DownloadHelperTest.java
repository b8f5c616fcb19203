/*
 * Writes a file into the app's files directory and checks that DownloadHelper.openFile returns its
 * bytes through DownloadProvider, and that a missing file surfaces as FileNotFoundException.
 */
package com.htc.dnatransferlib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.pm.ProviderInfo;

import com.htc.dnatransfer.DownloadProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {

    @Test
    public void openFileReadsThroughTheDownloadProvider() throws Exception {
        ProviderInfo info = new ProviderInfo();
        // The provider is registered under this authority so that openFile's requests for it reach
        // DownloadProvider, which reads the file's path from the uri's path parameter.
        info.authority = "com.htc.dnatransfer.public";
        Robolectric.buildContentProvider(DownloadProvider.class).create(info);
        Context context = RuntimeEnvironment.getApplication();
        // The space, & and = in this name would break a query parameter that is not encoded, so
        // reading the same bytes back shows that the path survived the uri.
        File file = new File(context.getFilesDir(), "photo 1&2=3.jpg");
        byte[] bytes = "picture bytes".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }

        try (InputStream in = DownloadHelper.openFile(context, file.getPath())) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        try {
            DownloadHelper.openFile(context, new File(context.getFilesDir(), "missing.jpg").getPath());
            fail("a missing file opened");
        } catch (FileNotFoundException expected) {
        }
    }
}
