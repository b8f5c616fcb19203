// Stand-in for the device firmware's build flags (com.htc.htcjavaflag): the debug flag of this build,
// true on "eng" and "userdebug" builds.
package com.htc.htcjavaflag;

import android.os.Build;

public class HtcBuildFlag {

    public static boolean getHtc_DEBUG_flag() {
        return "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);
    }
}
