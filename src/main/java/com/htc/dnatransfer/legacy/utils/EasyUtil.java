/*
 * Holds a close helper for sockets and streams, so cleanup paths never throw; failures are logged
 * as warnings.
 */
package com.htc.dnatransfer.legacy.utils;

import java.io.Closeable;
import java.io.IOException;

public class EasyUtil {
    /** Closes quietly: a null or a failing close is ignored. */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LogUtil.w("EasyUtil", "close failed ", e);
        }
    }
}
