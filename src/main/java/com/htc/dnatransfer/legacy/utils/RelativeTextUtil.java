/*
 * Turns an absolute path into one relative to its storage root, either by removing the external
 * storage directory prefix or, for paths under /mnt, by dropping the mount segment.
 */
package com.htc.dnatransfer.legacy.utils;

import android.os.Environment;

public class RelativeTextUtil {
    public static String getRelativePath(String appPath) {
        String originalPath = appPath;
        final String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (appPath.startsWith(sdcardPath)) {
            // Only the storage path prefix is removed.
            appPath = originalPath.substring(sdcardPath.length());
        } else if (appPath.startsWith("/mnt")) {
            final String key = "/mnt/";
            // The search for the next slash starts after "/mnt/", so for /mnt/sdcard2/DCIM/a.jpg
            // the slash at index 12 gives /DCIM/a.jpg. A path with no further slash is returned
            // unchanged.
            int point = originalPath.indexOf("/", key.length());
            if (point != -1) {
                appPath = originalPath.substring(point);
            }
        }
        return appPath;
    }
}
