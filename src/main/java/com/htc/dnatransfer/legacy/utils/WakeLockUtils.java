/*
 * Holds a partial CPU wake lock and a high-performance Wi-Fi lock together while work runs. lock
 * creates both on first use and acquires them. unlock releases each held lock and drops it, so the
 * next lock call creates fresh ones. Both methods synchronize on the class.
 */
package com.htc.dnatransfer.legacy.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class WakeLockUtils {
    private static PowerManager.WakeLock sWakeLock;
    private static WifiManager.WifiLock sWifiLock;
    
    public static synchronized void lock(Context context){
        if(sWakeLock == null){
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DNAWakelock");
            // Both locks are not reference-counted, so repeated lock calls hold each lock once and
            // a single release frees it.
            sWakeLock.setReferenceCounted(false);
            
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            sWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "DNAWifilock");
            sWifiLock.setReferenceCounted(false);
        }
        
        sWakeLock.acquire();
        sWifiLock.acquire();
    }
    
    public static synchronized void unlock(){
        if(sWakeLock != null){
            if(sWakeLock.isHeld()){
                sWakeLock.release();
                sWakeLock = null;
            } 
        } 
        if(sWifiLock != null){
            if(sWifiLock.isHeld()){
                sWifiLock.release();
                sWifiLock = null;
            }
        }
    }
}
