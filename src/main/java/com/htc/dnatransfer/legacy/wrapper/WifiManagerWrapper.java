/*
 * Calls WifiManager's startScanActive by reflection and lets any failure to find it or invoke it
 * reach the caller.
 */
package com.htc.dnatransfer.legacy.wrapper;

import android.net.wifi.WifiManager;

/** Reaches WifiManager's hidden active scan. */
public class WifiManagerWrapper {

    /** Throws where the device's WifiManager has no startScanActive; callers then use startScan. */
    public static void startScanActive(WifiManager manager) throws Exception {
        WifiManager.class.getMethod("startScanActive").invoke(manager);
    }
}
