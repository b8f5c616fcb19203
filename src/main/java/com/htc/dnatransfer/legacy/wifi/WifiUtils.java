/*
 * Wraps WifiManager calls for the transfer link between two phones: checks whether Wi-Fi is
 * associated, joins an open access point by SSID, reads the server's address from DHCP data, and
 * disconnects or rejoins a network. Every method looks up the WifiManager afresh from the
 * application context, so no instance state is kept apart from the shared set of network ids.
 * connectToWifiAp records each configuration it adds in that set, and removeNetworks later removes
 * all of them and empties it. Both methods lock the set, so ids added and removed from different
 * threads are not lost.
 */
package com.htc.dnatransfer.legacy.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.util.HashSet;
import java.util.Set;

/** Wi-Fi helpers over WifiManager: the state of the link, joining the transfer access point, cleanup. */
public class WifiUtils {
    /**
     * Log tag shared by every log line this class writes.
     */
    private static final String TAG = WifiUtils.class.getSimpleName();

    /** Network ids of the transfer-tool configurations added by connectToWifiAp. */
    private static final Set<Integer> sAddedNetworkIds = new HashSet<Integer>();

    /**
     * Goes through the application context so the returned manager is not tied to the lifetime of
     * an Activity context passed in.
     */
    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** True when Wi-Fi is associated with a network. */
    public static boolean isConnected(Context context) {
        // Relies on getConnectionInfo folding both a null info and a network id of -1 into null.
        return getConnectionInfo(context) != null;
    }

    /** The current Wi-Fi connection, or null when Wi-Fi is not associated with a network. */
    public static WifiInfo getConnectionInfo(Context context) {
        WifiInfo info = getWifiManager(context).getConnectionInfo();
        // A WifiInfo can exist while nothing is associated, and then its network id is -1, so that
        // case is reported as null too.
        if (info == null || info.getNetworkId() == -1) {
            return null;
        }
        return info;
    }

    /** Drops the quotes Android puts round an SSID. */
    public static String trimSSID(String ssid) {
        // Strips quotes only when they sit at both ends, so "\"Home\"" becomes "Home". A lone
        // quote (length 1), null, or a name quoted on one side only comes back unchanged.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** Joins the open network of that SSID; true when the request went through. */
    public static boolean connectToWifiAp(Context context, String ssid) {
        WifiManager manager = getWifiManager(context);
        WifiConfiguration config = new WifiConfiguration();
        // Trims and then re-quotes, so a caller can pass either "Home" or "\"Home\"" and the
        // configuration still holds exactly one pair of quotes.
        config.SSID = "\"" + trimSSID(ssid) + "\"";
        // KeyMgmt.NONE marks the configuration as an open network with no passphrase.
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int networkId = manager.addNetwork(config);
        LogUtil.d(TAG, "connectToWifiAp ssid=", ssid, " networkId=", networkId);
        // addNetwork reports failure with -1. Nothing is recorded in that case, so removeNetworks
        // never tries to remove -1.
        if (networkId == -1) {
            return false;
        }
        // The id is recorded before enabling, so removeNetworks still cleans it up if
        // enableNetwork or reconnect then fails.
        synchronized (sAddedNetworkIds) {
            sAddedNetworkIds.add(networkId);
        }
        // Passing true to enableNetwork disables the other configured networks so this one is
        // chosen. Because of the && short-circuit, reconnect runs only when enabling succeeded.
        return manager.enableNetwork(networkId, true) && manager.reconnect();
    }

    public static void disconnectWifi(Context context) {
        LogUtil.d(TAG, "disconnectWifi");
        getWifiManager(context).disconnect();
    }

    /**
     * Dotted address of the current Wi-Fi's DHCP server, else of its gateway: the receiving phone
     * is the access point. Null without DHCP information.
     */
    public static String getServerIpAddress(Context context) {
        DhcpInfo dhcp = getWifiManager(context).getDhcpInfo();
        if (dhcp == null) {
            return null;
        }
        // A serverAddress of 0 means DHCP gave no server address, so the gateway is used instead.
        int address = dhcp.serverAddress != 0 ? dhcp.serverAddress : dhcp.gateway;
        // DhcpInfo keeps the first byte of the address in the lowest bits.
        return (address & 0xff) + "." + ((address >> 8) & 0xff) + "." + ((address >> 16) & 0xff) + "."
                + ((address >>> 24) & 0xff);
    }

    /** Removes the transfer-tool configurations connectToWifiAp added. */
    public static void removeNetworks(Context context) {
        WifiManager manager = getWifiManager(context);
        synchronized (sAddedNetworkIds) {
            // Removes every recorded id whatever removeNetwork returns, then clears the set. A
            // second call with nothing added since does nothing.
            for (int networkId : sAddedNetworkIds) {
                LogUtil.d(TAG, "removeNetwork ", networkId);
                manager.removeNetwork(networkId);
            }
            sAddedNetworkIds.clear();
        }
    }

    /** Re-enables and joins the given network; -1 does nothing. */
    public static void connectToWifi(Context context, int networkId) {
        // -1 is the id WifiInfo uses for "no network", so there is nothing to enable.
        if (networkId == -1) {
            return;
        }
        WifiManager manager = getWifiManager(context);
        LogUtil.d(TAG, "connectToWifi networkId=", networkId);
        // Enabling with true disables the other networks first, and reconnect then makes the
        // supplicant associate with this one. The return values are ignored.
        manager.enableNetwork(networkId, true);
        manager.reconnect();
    }
}
