/*
 * Registers a receiver for Wi-Fi network state changes in onCreate and calls the current
 * IWifiCallback whenever the state turns DISCONNECTED. onDestroy unregisters the receiver and
 * drops the callback. setCallback may run on another thread than the broadcasts, so onReceive
 * reads the callback once into a local before testing and calling it. onCreate must run before
 * onDestroy, since onDestroy uses the context it sets.
 */
package com.htc.dnatransfer.legacy.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.htc.dnatransfer.legacy.IFrisbeeModule;
import com.htc.dnatransfer.legacy.IFrisbeeService;
import com.htc.dnatransfer.legacy.utils.LogUtil;

/** Watches the Wi-Fi link during the transfer and reports when it goes down. */
public class WifiModule implements IFrisbeeModule {
    private static final String TAG = WifiModule.class.getSimpleName();

    public interface IWifiCallback {
        void onWifiDisconnect();
    }

    /**
     * The application context from the service, used both to register and to unregister.
     */
    private Context mContext;
    private BroadcastReceiver mReceiver;
    private volatile IWifiCallback mCallback;

    public void onCreate(IFrisbeeService service) {
        mContext = service.getAppContext();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The sticky broadcast replayed at registration tells of the past, not of a change.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                // Other states are only logged; only DISCONNECTED reaches the callback.
                NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (ni != null) {
                    LogUtil.v(TAG, "network state=", ni.getState());
                    IWifiCallback callback = mCallback;
                    if (ni.getState() == NetworkInfo.State.DISCONNECTED && callback != null) {
                        callback.onWifiDisconnect();
                    }
                }
            }
        };
        // Registration replays the last sticky broadcast at once, and onReceive drops it.
        mContext.registerReceiver(mReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    public void setCallback(IWifiCallback callback) {
        mCallback = callback;
    }

    public void onDestroy() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            // Cleared so a second onDestroy does not unregister again, which Android would reject
            // with an IllegalArgumentException.
            mReceiver = null;
        }
        mCallback = null;
    }

    @Override
    public void onCancel() {
    }
}
