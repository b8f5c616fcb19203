/*
 * Library-wide constants: a debug flag read once from the build flag at class load, and the
 * download content URI with its query keys.
 */
package com.htc.dnatransferlib;

import android.net.Uri;

import com.htc.htcjavaflag.HtcBuildFlag;

public class Constants {
    public static final boolean DEBUG = HtcBuildFlag.getHtc_DEBUG_flag();
    public static final Uri DOWNLOAD_URI = Uri.parse("content://com.htc.dnatransfer.public/download");
    public static final String KEY_PATH = "path";
    public static final String KEY_DELETE = "delete";
}
