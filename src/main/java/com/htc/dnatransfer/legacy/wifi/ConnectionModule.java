/*
 * Drives a client-side Wi-Fi handshake: it scans for access points whose SSID contains a fixed
 * marker, joins the strongest one not yet tried, then pings a server through an RPC client to
 * confirm the link. Broadcast receivers and lifecycle calls post messages to one HandlerThread,
 * whose handler owns the candidate map, the tried-BSSID set and the sorted list. The state moves
 * from NOT_CONNECT through CONNECTING and SEND_RPC to CONNECTED under mConnectionStateLock, and
 * changeState broadcasts each real move back to NOT_CONNECT locally. onCreate must run first,
 * since it sets up the context, WifiManager and handler that the other methods use.
 */
package com.htc.dnatransfer.legacy.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.htc.dnatransfer.legacy.IFrisbeeModule;
import com.htc.dnatransfer.legacy.IFrisbeeService;
import com.htc.dnatransfer.legacy.lib.RemoteClient;
import com.htc.dnatransfer.legacy.rpc.IPreAssociateInterface;
import com.htc.dnatransfer.legacy.utils.LogUtil;
import com.htc.dnatransfer.legacy.wrapper.WifiManagerWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ConnectionModule implements IFrisbeeModule {
  private static final String TAG = ConnectionModule.class.getSimpleName();

  /**
   * Runs on the module's HandlerThread, so scan-list updates, connection attempts and the RPC ping
   * are serialized with each other and never run on the caller's thread.
   */
  private class ConnectHandler extends Handler {

    public ConnectHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      LogUtil.v(TAG, "ConnectionModule.handleMessage=", msg);
      switch (msg.what) {
        case MSG_UPDATE_LIST: {
          // Rebuilds the candidate map from the latest scan, keyed by BSSID, so an access point
          // seen twice keeps one entry; a null scan result leaves the previous map in place.
          List<ScanResult> list = mWifiManager.getScanResults();
          if (null != list) {
            mResultMaps.clear();
            for (ScanResult result : list) {
              if (!TextUtils.isEmpty(result.SSID) && result.SSID.contains("HTC transfer tool")) {
                mResultMaps.put(result.BSSID, result);
              }
            }
          }
          break;
        }
        case MSG_CONNECT: {
          // Drops queued duplicates so several triggers in a row start only one attempt; any state
          // other than NOT_CONNECT means an attempt or a link is already in progress.
          removeMessages(MSG_CONNECT);
          if (!isNotConnect()) {
            LogUtil.v(TAG, "skip since isConnectingOrConnected");
            break;
          }

          if (WifiUtils.isConnected(mContext)) {
            WifiUtils.disconnectWifi(mContext);
          }

          // Candidates are copied and sorted strongest signal first; with levels -40 and -70 the
          // comparator returns a positive value for the -70 entry, so the -40 access point is
          // tried first.
          mScanResult.clear();
          mScanResult.addAll(mResultMaps.values());
          Collections.sort(mScanResult, mComparator);

          ScanResult find = null;
          // Picks the strongest BSSID not yet tried in this round and records it, so a later
          // MSG_CONNECT moves on to the next one.
          for (ScanResult result : mScanResult) {
            if (!mConnectedSet.contains(result.BSSID)) {
              mConnectedSet.add(result.BSSID);
              find = result;
              break;
            }
          }

          if (null != find) {
            LogUtil.d(TAG, "find = ", find);
            // Checked under mActiveLock so onPause cannot clear isActive between this check and
            // the join request.
            synchronized(mActiveLock){
              if (isActive) {
                boolean success = WifiUtils.connectToWifiAp(mContext, find.SSID);

                if (!success) {
                  changeState(STATE_NOT_CONNECT);
                  // Retries with the next candidate after 500 ms.
                  mHandler.sendEmptyMessageDelayed(MSG_CONNECT, 500);
                } else {
                  changeState(STATE_CONNECTING);
                  sendBroadcast(STATE_CONNECTING, find.SSID);
                  // Set after changeState, which resets the timestamp to 0; in the other order the
                  // 10-second stall check would never fire.
                  mConnectTimestamp = System.currentTimeMillis();
                }
              }
            }
          } else {
            LogUtil.d(TAG, "send not_connect broadcast");
            // Every candidate has been tried: the tried set is cleared to start a new round, and a
            // retry is queued only if any candidate exists; with an empty map the next scan result
            // restarts the cycle through updateScanList.
            changeState(STATE_NOT_CONNECT);

            // start again
            mConnectedSet.clear();
            if (mResultMaps.size() > 0) {
              mHandler.sendEmptyMessageDelayed(MSG_CONNECT, 500);
            }
          }
          break;
        }

        case MSG_SEND_RPC: {
          // Queued once the network reports connected; confirms the link by pinging the server
          // reachable over the joined access point.
          WifiInfo info = WifiUtils.getConnectionInfo(mContext);

          if (null == info) {
            LogUtil.w(TAG, "we already connected, should not happen");
            changeState(STATE_NOT_CONNECT);
            break;
          }

          // This check also binds the process to the Wi-Fi network, so the RPC socket below goes
          // over Wi-Fi.
          if (!PhoneInfoUtil.isWifiDataConnectedforClient(mContext)) {
            LogUtil.w(TAG, "not connected. skip");
            changeState(STATE_NOT_CONNECT);
            break;
          }

          changeState(STATE_SEND_RPC);

          int serverPort;
          String ssid;
          try {
            // The server port is the last space-separated token of the SSID: an SSID ending in "
            // 1234" gives port 1234; a non-numeric tail throws and ends the attempt as
            // NOT_CONNECT.
            ssid = WifiUtils.trimSSID(info.getSSID());
            LogUtil.v(TAG, "send rpc ssid=", ssid);
            int index = ssid.lastIndexOf(" ");
            serverPort = Integer.parseInt(ssid.substring(index + 1));
          } catch (Exception e) {
            LogUtil.w(TAG, e.getMessage(), e);
            changeState(STATE_NOT_CONNECT);
            break;
          }

          boolean success = false;
          String ipaddress = WifiUtils.getServerIpAddress(mContext);
          RemoteClient client = new RemoteClient(ipaddress, serverPort);
          try {
            // The ping's return value is kept for getServerModel; the client is disconnected
            // whether or not the ping succeeds.
            client.connect();
            IPreAssociateInterface intf = client.getRemoteProxy(IPreAssociateInterface.class);
            mServerModel = intf.ping();
            success = true;
          } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
          } finally {
            client.disconnect();
          }

          // If connectToNext reset the state to NOT_CONNECT while the ping was running, the result
          // is dropped rather than overwriting that newer state.
          synchronized (mConnectionStateLock) {
            if (isNotConnect()) {
              LogUtil.v(TAG, "user press the retry");
              break;
            }

            if (success) {
              changeState(STATE_CONNECTED);
              sendBroadcast(STATE_CONNECTED, ssid);
            } else {
              changeState(STATE_NOT_CONNECT);
              // A failed ping queues an immediate MSG_CONNECT; the BSSID stays in the tried set,
              // so the next candidate is chosen.
              sendEmptyMessage(MSG_CONNECT);
            }
          }
          break;
        }
        case MSG_START_SCAN: {
          // Reschedules itself every TIMEOUT_START_SCAN ms while active; if the active-scan
          // wrapper throws anything, a plain startScan is used instead.
          if (isActive) {
            try {
              WifiManagerWrapper.startScanActive(mWifiManager);
            } catch (Exception e) {
              LogUtil.w(TAG, e.getMessage(), e);
              mWifiManager.startScan();
            } catch (Throwable e) {
              LogUtil.w(TAG, e.getMessage(), e);
              mWifiManager.startScan();
            }
            mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_START_SCAN), TIMEOUT_START_SCAN);
          }
          break;
        }
        case MSG_CONNECT_SSID:{
          // Same flow as MSG_CONNECT, but joins the SSID passed in the message data instead of
          // picking from the tried set; a null SSID takes the restart path, and failures retry
          // through MSG_CONNECT rather than this message.
          Bundle data = msg.getData();
          String ssid = data.getString("ssid");
          removeMessages(MSG_CONNECT);
          if (!isNotConnect()) {
            LogUtil.v(TAG, "skip since isConnectingOrConnected");
            break;
          }

          if (WifiUtils.isConnected(mContext)) {
            WifiUtils.disconnectWifi(mContext);
          }

          mScanResult.clear();
          mScanResult.addAll(mResultMaps.values());
          Collections.sort(mScanResult, mComparator);

          
          if (null != ssid) {
            synchronized(mActiveLock){
              if (isActive) {
                boolean success = WifiUtils.connectToWifiAp(mContext, ssid);

                if (!success) {
                  changeState(STATE_NOT_CONNECT);
                  mHandler.sendEmptyMessageDelayed(MSG_CONNECT, 500);
                } else {
                  changeState(STATE_CONNECTING);
                  sendBroadcast(STATE_CONNECTING, ssid);
                  mConnectTimestamp = System.currentTimeMillis();
                }
              }
            }
          } else {
            LogUtil.d(TAG, "send not_connect broadcast");
            changeState(STATE_NOT_CONNECT);

            // start again
            mConnectedSet.clear();
            if (mResultMaps.size() > 0) {
              mHandler.sendEmptyMessageDelayed(MSG_CONNECT, 500);
            }
          }
        }
      }
    }
  }

  private static final int MSG_CONNECT = 0;
  private static final int MSG_SEND_RPC = 1;
  private static final int MSG_UPDATE_LIST = 2;
  private static final int MSG_START_SCAN = 4;
  private static final int MSG_CONNECT_SSID = 6;

  /**
   * Period between repeated active scans, in milliseconds.
   */
  private static final int TIMEOUT_START_SCAN = 5000;
  /**
   * How long a CONNECTING attempt may sit in a scanning or disconnected supplicant state before it
   * is abandoned.
   */
  private static final long TIMEOUT_CHECK_CONNECTION = 10 * DateUtils.SECOND_IN_MILLIS;
  
  /**
   * Connection states, also sent as the "state" extra of the local broadcast.
   */
  public static final int STATE_NOT_CONNECT = 0;
  public static final int STATE_CONNECTING = 1;
  public static final int STATE_SEND_RPC = 2;
  public static final int STATE_CONNECTED = 3;
  
  /**
   * Guards isActive so pausing and connection attempts cannot interleave.
   */
  private Object mActiveLock = new Object();
  private boolean isActive= false;
  private Object mConnectionStateLock = new Object();
  /**
   * A boxed Integer, but every comparison is against an int constant, which unboxes it, so the
   * comparisons are by value.
   */
  private Integer mConnectionState = STATE_NOT_CONNECT;

  private BroadcastReceiver mReceiver;

  private ConnectHandler mHandler;
  private IFrisbeeService mService;

  /**
   * Candidate access points from the latest scan, keyed by BSSID.
   */
  private HashMap<String, ScanResult> mResultMaps = new HashMap<String, ScanResult>();
  /**
   * BSSIDs already tried in the current round; cleared when no untried candidate is left.
   */
  private HashSet<String> mConnectedSet = new HashSet<String>();
  /**
   * Time of the last accepted join request, or 0 when no stall check should apply; changeState
   * resets it.
   */
  private long mConnectTimestamp = 0;

  private ArrayList<ScanResult> mScanResult = new ArrayList<ScanResult>();
  private Comparator<ScanResult> mComparator = new Comparator<ScanResult>() {
    @Override
    public int compare(ScanResult lhs, ScanResult rhs) {
      return WifiManager.compareSignalLevel(rhs.level, lhs.level);
    }
  };

  private Context mContext;
  private WifiManager mWifiManager;
  private String mServerModel;

  private void sendBroadcast(int state, String ssid) {
    // Local broadcast carrying the new state and SSID, delivered only to receivers registered with
    // LocalBroadcastManager in this process.
    Intent intent = new Intent("com.htc.dnatransfer.ACTION_CONNECT_TO_WIFI");
    intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
    intent.putExtra("ssid", ssid);
    intent.putExtra("state", state);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  /**
   * Every call clears mConnectTimestamp, even when the state is unchanged; only a real move into
   * NOT_CONNECT broadcasts, with an empty SSID, so repeated resets notify once.
   */
  private void changeState(int newState) {
    LogUtil.v(TAG, "changeState=", newState);
    synchronized(mConnectionStateLock){
      mConnectTimestamp = 0;
      if (mConnectionState != newState) {
        mConnectionState = newState;
        if (mConnectionState == STATE_NOT_CONNECT) {
          sendBroadcast(STATE_NOT_CONNECT, "");
        }
      }
    }
  }
  
  private boolean isNotConnect(){
    return mConnectionState == STATE_NOT_CONNECT;
  }

  /**
   * Called for each scan result: it queues a map refresh and then, on the same looper, a connect
   * attempt, so the attempt sees the new map. While CONNECTING, it abandons an attempt stuck for
   * more than 10 s in SCANNING, DORMANT or DISCONNECTED and retries after 500 ms.
   */
  private void updateScanList() {
    mHandler.sendEmptyMessage(MSG_UPDATE_LIST);

    if (isNotConnect()) {
      mHandler.sendEmptyMessage(MSG_CONNECT);
    }else if (mConnectionState == STATE_CONNECTING) {
      WifiInfo info = WifiUtils.getConnectionInfo(mContext);
      if (info != null) {
        SupplicantState state = info.getSupplicantState();
        if ((state == SupplicantState.SCANNING || state == SupplicantState.DORMANT || state == SupplicantState.DISCONNECTED) &&
            mConnectTimestamp != 0 &&
            System.currentTimeMillis() - mConnectTimestamp > TIMEOUT_CHECK_CONNECTION) {
          changeState(STATE_NOT_CONNECT);
          mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_CONNECT), 500);
        }
      }
    }
  }

  public void onCreate(IFrisbeeService service) {
    mService = service;
    mContext = mService.getAppContext();
    // Wi-Fi is switched on if needed, since scanning and joining require it.
    mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    if (!mWifiManager.isWifiEnabled()) {
      mWifiManager.setWifiEnabled(true);
    }

    HandlerThread ht = new HandlerThread(TAG);
    ht.start();
    mHandler =new ConnectHandler(ht.getLooper());

    // isActive must be false so onResume runs its full start-up path: receiver registration,
    // scanning and the first scan-list update.
    isActive = false;
    onResume();
  }

  /**
   * Moves on to another access point: it triggers a scan, drops the current link unless an RPC
   * ping is in progress, and forces NOT_CONNECT so a pending ping result is discarded. Queued RPC
   * messages are removed, and MSG_CONNECT then picks the next untried BSSID.
   */
  public void connectToNext() {
      try {
        WifiManagerWrapper.startScanActive(mWifiManager);
      } catch (Exception e) {
        LogUtil.w(TAG, e.getMessage(), e);
        mWifiManager.startScan();
      } catch (Throwable e) {
        LogUtil.w(TAG, e.getMessage(), e);
        mWifiManager.startScan();
      }
    if(mConnectionState != STATE_SEND_RPC) {
    WifiUtils.disconnectWifi(mContext);
    }
    changeState(STATE_NOT_CONNECT);
    mHandler.removeMessages(MSG_SEND_RPC);
    mHandler.sendEmptyMessage(MSG_CONNECT);
  }
  
  public void connectToNext(String ssid) {
    try {
      WifiManagerWrapper.startScanActive(mWifiManager);
    } catch (Exception e) {
      LogUtil.w(TAG, e.getMessage(), e);
      mWifiManager.startScan();
    } catch (Throwable e) {
      LogUtil.w(TAG, e.getMessage(), e);
      mWifiManager.startScan();
    }
    if(mConnectionState != STATE_SEND_RPC) {
      WifiUtils.disconnectWifi(mContext);
    }
    changeState(STATE_NOT_CONNECT);
    mHandler.removeMessages(MSG_SEND_RPC);
    // The SSID travels in the message's data bundle under "ssid", which the MSG_CONNECT_SSID case
    // reads back.
    Message msg = Message.obtain();
    Bundle data = new Bundle();
    data.putString("ssid", ssid);
    msg.what = MSG_CONNECT_SSID;
    msg.setData(data);
    mHandler.sendMessage(msg);
  }
  
  public String getServerModel() {
    return mServerModel;
  }

  private void registerReceiver() {
    // Turns Wi-Fi events into handler messages; the receiver runs on the main thread while the
    // connection work runs on the handler thread.
    mReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.v(TAG, "onReceiver=", action);
        // Skips the cached sticky broadcast replayed at registration, so only events after
        // onResume drive the state machine.
        if (isInitialStickyBroadcast()) {
          LogUtil.v(TAG, "isStickyBroadcast");
          return;
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
          updateScanList();
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
          SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
          LogUtil.v(TAG, "supplicant state=", state.toString());
          // Same 10-second stall rule as updateScanList, driven by supplicant changes instead of
          // scan results.
          if ((state == SupplicantState.DISCONNECTED || state == SupplicantState.SCANNING )&&
              mConnectTimestamp != 0 &&
              System.currentTimeMillis() - mConnectTimestamp > TIMEOUT_CHECK_CONNECTION) {
            changeState(STATE_NOT_CONNECT);
            mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_CONNECT), 500);
          }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
          NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
          if (null != ni) {
            NetworkInfo.State state = ni.getState();
            LogUtil.v(TAG, "network state=", state);
            if (ni.isConnected()) {
              // Once the network reports connected, the RPC ping is queued after 500 ms.
              mHandler.sendEmptyMessageDelayed(MSG_SEND_RPC, 500);
            }
          }
        }
      }
    };

    IntentFilter filter = new IntentFilter();
    filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    mContext.registerReceiver(mReceiver, filter);
  }

  /**
   * Stops all queued work and the receiver; an attempt still CONNECTING is dropped and its link
   * disconnected. The state is set directly rather than through changeState, so no NOT_CONNECT
   * broadcast is sent and mConnectTimestamp keeps its value; CONNECTED or SEND_RPC is left as is.
   */
  public void onPause() {
    LogUtil.v(TAG, "ConnectionModule.onPause");
    synchronized(mActiveLock){
      if (isActive) {
        isActive = false;
        mHandler.removeMessages(MSG_CONNECT);
        mHandler.removeMessages(MSG_START_SCAN);
        mHandler.removeMessages(MSG_SEND_RPC);
        if (null != mReceiver) {
          mContext.unregisterReceiver(mReceiver);
          mReceiver = null;
        }
        synchronized (mConnectionStateLock) {
          if (mConnectionState == STATE_CONNECTING) {
            WifiUtils.disconnectWifi(mContext);
            mConnectionState = STATE_NOT_CONNECT; 
          }
        }
      }
    }
  }

  /**
   * Re-checks the state kept across the pause: a recorded CONNECTED is rebroadcast only if the
   * phone is still on a marker SSID, otherwise it is reset; NOT_CONNECT with an existing marker
   * link skips joining and goes straight to the RPC ping.
   */
  public void onResume() {
    LogUtil.v(TAG, "ConnectionModule.onResume");
    synchronized(mActiveLock){
      if (!isActive) {
        isActive = true;
        LogUtil.v(TAG, "Connection state=", mConnectionState);
        if (mConnectionState == STATE_CONNECTED) {
          boolean isConnected = false;
          if (WifiUtils.isConnected(mContext)) {
            WifiInfo info = WifiUtils.getConnectionInfo(mContext);
            if (info != null) {
              String ssid = WifiUtils.trimSSID(info.getSSID());
              if (ssid.contains("HTC transfer tool")) {
                isConnected = true;
                sendBroadcast(STATE_CONNECTED, ssid);
              }
            }
          }
  
          if (!isConnected) {
            changeState(STATE_NOT_CONNECT);
          }
        } else if (mConnectionState == STATE_NOT_CONNECT && PhoneInfoUtil.isWifiDataConnected(mContext)) {
          WifiInfo info = WifiUtils.getConnectionInfo(mContext);
          if (null != info) {
            String ssid = WifiUtils.trimSSID(info.getSSID());
            if (ssid.contains("HTC transfer tool")) {
              sendBroadcast(STATE_CONNECTING, ssid);
              mHandler.sendEmptyMessage(MSG_SEND_RPC);
            }
          }
        }
        registerReceiver();
        // Scanning starts after 500 ms and the scan-list update runs after 600 ms, so the first
        // refresh follows the first scan request.
        mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_START_SCAN), 500);
        // this one is for update before start new connection
        mHandler.postDelayed(new Runnable() {
          
          @Override
          public void run() {
            updateScanList();
          }
        }, 600);
      }
    }
  }

  public void onDestroy() {
    onPause();
    mResultMaps.clear();
    mScanResult.clear();
    mConnectedSet.clear();

    // Ends the handler thread, so messages posted to mHandler afterwards are no longer processed.
    mHandler.getLooper().quit();
  }

  @Override
  public void onCancel() {
    onPause();
    // Unlike onPause, this also drops the Wi-Fi link whatever the connection state.
    WifiUtils.disconnectWifi(mContext);
  }
}
