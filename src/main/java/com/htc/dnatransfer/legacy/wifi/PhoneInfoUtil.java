/*
 * Static checks of whether the phone has a connected Wi-Fi data link, plus a general per-type
 * check. Both Wi-Fi checks re-read the state up to five more times and fall back to
 * WifiUtils.isConnected. On SDKs above M, the client variant also binds the process to the Wi-Fi
 * network it finds.
 */
package com.htc.dnatransfer.legacy.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.htc.dnatransfer.legacy.utils.LogUtil;

public class PhoneInfoUtil {

  private static final String TAG = PhoneInfoUtil.class.getSimpleName();

  public static boolean isWifiDataConnected(Context context) {
    ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean isWifiDataConnected = false;
    // Above Android M, only the first network of Wi-Fi type is checked, re-read up to five times
    // one second apart, so a down link blocks the caller about five seconds.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      Network[] networks = conManager.getAllNetworks();
      if (null != networks && networks.length > 0) {
        for (int i = 0; i < networks.length; i++) {
          NetworkInfo networkInfo = conManager.getNetworkInfo(networks[i]);
          if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            isWifiDataConnected = networkInfo.isConnected();
            for (int j = 0; j < 5 && !isWifiDataConnected; j++) {
              SystemClock.sleep(DateUtils.SECOND_IN_MILLIS);
              isWifiDataConnected = networkInfo.isConnected();
              LogUtil.v(TAG, "isWifiDataConnected: ", isWifiDataConnected);
            }
            break;
          }
        }
      }
      // When the polled state stays false, the result falls back to WifiUtils.isConnected.
      if (!isWifiDataConnected) {
        isWifiDataConnected = WifiUtils.isConnected(context);
      }
      return isWifiDataConnected;
    } else {
      // Older SDKs use the per-type lookup, with the same five one-second retries.
      isWifiDataConnected = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
      for (int j = 0; j < 5 && !isWifiDataConnected; j++) {
        SystemClock.sleep(DateUtils.SECOND_IN_MILLIS);
        isWifiDataConnected = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        LogUtil.v(TAG, "isWifiDataConnected: ", isWifiDataConnected);
      }
      if (!isWifiDataConnected) {
        isWifiDataConnected = WifiUtils.isConnected(context);
      }
      return isWifiDataConnected;
    }
  }


  // Like isWifiDataConnected, but also binds the process to the Wi-Fi network
  public static boolean isWifiDataConnectedforClient(Context context) {
    ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean isWifiDataConnected = false;
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
      Network[] networks = conManager.getAllNetworks();
      for (int i = 0; i < networks.length; i++) {
        NetworkInfo networkInfo = conManager.getNetworkInfo(networks[i]);
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
          isWifiDataConnected = networkInfo.isConnected();
          for (int j = 0; j < 5 && !isWifiDataConnected; j++) {
            isWifiDataConnected = networkInfo.isConnected();
            LogUtil.v(TAG, "isWifiDataConnected: ", isWifiDataConnected);
          }
          // The first Wi-Fi network found is bound to the process whether or not it reports
          // connected, so later sockets from this process, such as the RPC client, use it.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            conManager.bindProcessToNetwork(networks[i]);
          } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager.setProcessDefaultNetwork(networks[i]);
          }
          break;
        }
      }
      if (!isWifiDataConnected) {
        isWifiDataConnected = WifiUtils.isConnected(context);
      }
      return isWifiDataConnected;
    } else {
      // Without the binding step, this older path behaves the same as isWifiDataConnected.
      isWifiDataConnected = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
      for (int j = 0; j < 5 && !isWifiDataConnected; j++) {
        SystemClock.sleep(DateUtils.SECOND_IN_MILLIS);
        isWifiDataConnected = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        LogUtil.v(TAG, "isWifiDataConnected: ", isWifiDataConnected);
      }
      if (!isWifiDataConnected) {
        isWifiDataConnected = WifiUtils.isConnected(context);
      }
      return isWifiDataConnected;
    }
  }

  /**
   * Reports whether a network of the given type is connected, falling back to whether the active
   * network is connected, whatever its type; for example, asking for Wi-Fi with no Wi-Fi link
   * still returns true while mobile data is active.
   */
  public static boolean isDataConnected(Context context, int type) {
    ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean isDataConnected = conManager.getNetworkInfo(type).isConnected();
    if (!isDataConnected) {
      isDataConnected = false;
      NetworkInfo ni = conManager.getActiveNetworkInfo();
      if (null != ni) {
        isDataConnected = ni.isConnected();
      }
    }
    return isDataConnected;
  }
}
