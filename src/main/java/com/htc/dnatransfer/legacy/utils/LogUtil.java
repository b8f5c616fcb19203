/*
 * Forwards to android.util.Log with the tag prefixed by DNA_, building the message by
 * concatenating the parts, so callers need not assemble strings.
 */
package com.htc.dnatransfer.legacy.utils;

import android.util.Log;

public class LogUtil {
    private static final String PREFIX = "DNA_";

    public static void v(String tag, Object... parts) {
        log(Log.VERBOSE, tag, parts);
    }

    public static void d(String tag, Object... parts) {
        log(Log.DEBUG, tag, parts);
    }

    public static void i(String tag, Object... parts) {
        log(Log.INFO, tag, parts);
    }

    public static void w(String tag, Object... parts) {
        log(Log.WARN, tag, parts);
    }

    public static void e(String tag, Object... parts) {
        log(Log.ERROR, tag, parts);
    }

    /** Flow markers of the transfer (which step has been reached). */
    public static void test(String tag, Object... parts) {
        // The tag becomes TEST_ plus the tag, then DNA_ is added in front, e.g. DNA_TEST_Foo.
        log(Log.INFO, "TEST_" + tag, parts);
    }

    private static void log(int priority, String tag, Object... parts) {
        Throwable tr = null;
        int count = parts == null ? 0 : parts.length;
        // A trailing Throwable is taken out of the message and its stack trace appended after a
        // newline; a Throwable anywhere else is printed through toString. Example: w(TAG, "close
        // failed ", e) logs "close failed " followed by e's trace.
        if (count > 0 && parts[count - 1] instanceof Throwable) {
            tr = (Throwable) parts[--count];
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(parts[i]);
        }
        if (tr != null) {
            sb.append('\n').append(Log.getStackTraceString(tr));
        }
        Log.println(priority, PREFIX + tag, sb.toString());
    }
}
