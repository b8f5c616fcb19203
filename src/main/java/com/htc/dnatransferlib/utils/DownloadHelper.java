/*
 * Opens a file through the transfer app's content provider: the path is added as a query parameter
 * to the download URI, and the content resolver returns the provider's stream.
 */
package com.htc.dnatransferlib.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.htc.dnatransferlib.Constants;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class DownloadHelper {
    private static final String TAG = DownloadHelper.class.getSimpleName();

    public static InputStream openFile(Context sourceContext, String path) throws FileNotFoundException {
        Uri.Builder fileUriBuilder = Constants.DOWNLOAD_URI.buildUpon();
        // appendQueryParameter encodes the path, so /a b becomes path=%2Fa%20b in the URI.
        fileUriBuilder.appendQueryParameter(Constants.KEY_PATH, path);
        Uri fileUri = fileUriBuilder.build();
        ContentResolver contentResolver = sourceContext.getContentResolver();
        // Throws FileNotFoundException when the provider cannot open the URI; the caller owns the
        // returned stream and must close it.
        return contentResolver.openInputStream(fileUri);
    }
}
