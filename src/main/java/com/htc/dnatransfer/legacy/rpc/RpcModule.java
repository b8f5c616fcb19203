/*
 * Drives one side of a device-to-device transfer over Wi-Fi RPC. init starts a local
 * ISyncInterface server for the peer's callbacks, reads the peer's pre-association port from the
 * SSID and stores the peer's app list. preassociate then negotiates versions, trades an RSA public
 * key for an AES key and learns the encrypted RPC port. Later calls go through mClient, which is
 * rebuilt from the stored IP, port and key whenever it reports disconnected. Calls must follow the
 * order onCreate, init, preassociate, then the IRpcInterface calls.
 */
package com.htc.dnatransfer.legacy.rpc;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.RemoteException;

import com.htc.dnatransfer.backupservice.provider.DNAProvider;
import com.htc.dnatransfer.backupservice.provider.LocalDBHelper;
import com.htc.dnatransfer.legacy.BackupRestoreService;
import com.htc.dnatransfer.legacy.IFrisbeeModule;
import com.htc.dnatransfer.legacy.IFrisbeeService;
import com.htc.dnatransfer.legacy.exception.NoConnectionException;
import com.htc.dnatransfer.legacy.lib.RemoteClient;
import com.htc.dnatransfer.legacy.lib.RemoteService;
import com.htc.dnatransfer.legacy.lib.exception.RpcTimeoutException;
import com.htc.dnatransfer.legacy.lib.utils.AvailablePortFinder;
import com.htc.dnatransfer.legacy.utils.AESUtil;
import com.htc.dnatransfer.legacy.utils.BuildUtil;
import com.htc.dnatransfer.legacy.utils.Constants;
import com.htc.dnatransfer.legacy.utils.LogUtil;
import com.htc.dnatransfer.legacy.utils.RSAUtil;
import com.htc.dnatransfer.legacy.utils.RemoteStorageUtil;
import com.htc.dnatransfer.legacy.utils.StorageUtil;
import com.htc.dnatransfer.legacy.wifi.WifiUtils;

import java.security.Key;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;

public class RpcModule implements IFrisbeeModule {
    private static final String TAG = RpcModule.class.getSimpleName();
    /**
     * Encrypted IRpcInterface client; null until preassociate, and replaced by retryConnect
     * whenever found disconnected.
     */
    private RemoteClient mClient;
    private RemoteClient mPreassociateClient;
    private RemoteService mServer;
    /**
     * mServicePort is the local sync server's port, sent to the peer in exchangeDeviceInfo;
     * mRemoteServicePort comes from the SSID in init, mRemoteRpcPort from getPort in preassociate.
     */
    private int mServicePort, mRemoteRpcPort, mRemoteServicePort;
    private String mServerIP;
    private IFrisbeeService mService;
    private Context mContext;
    private LocalDBHelper mDBHelper;
    private KeyPair mRSAKey;
    /**
     * Set on every encrypted client and returned by getKey; null until preassociate succeeds.
     */
    private Key mAESKey;

    /**
     * Must run first: every other method relies on mService, mContext or mDBHelper.
     */
    public void onCreate(IFrisbeeService service) {
        mService = service;
        mContext = service.getAppContext();
        mDBHelper = new LocalDBHelper(mContext);
    }

    public void onDestroy() {
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }
        if (mClient != null) {
            mClient.disconnect();
            mClient = null;
        }
        if (mPreassociateClient != null) {
            mPreassociateClient.disconnect();
        }
    }

    @Override
    public void onCancel() {
        // Notifies the peer only for user cancels or errors, and only while Wi-Fi is connected.
        BackupRestoreService.State state = mService.getState();
        if (state == BackupRestoreService.State.USER_CANCEL || state == BackupRestoreService.State.ERROR) {
            if (WifiUtils.isConnected(mContext)) {
                operationCanceled();
            } else {
                LogUtil.v(TAG, "skip operationCanceled because of no connection.");
            }
        }
    }

    public void init() throws Exception {
        mServicePort = AvailablePortFinder.getNextAvailable();
        SyncImpl syncImpl = new SyncImpl();
        mServer = new RemoteService(ISyncInterface.class, syncImpl, mServicePort);
        WifiInfo wifiInfo = WifiUtils.getConnectionInfo(mContext);
        if (wifiInfo != null) {
            try {
                // The remote service port is the last word of the SSID.
                String ssid = WifiUtils.trimSSID(wifiInfo.getSSID());
                // For an SSID "Transfer 5000", lastIndex is 8 and the port parses as 5000; with no
                // space the whole SSID is parsed. A non-numeric tail is only logged, leaving
                // mRemoteServicePort at its previous value (0 at first).
                int lastIndex = ssid.lastIndexOf(" ");
                mRemoteServicePort = Integer.parseInt(ssid.substring(lastIndex + 1));
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage(), e);
            }
            mServerIP = WifiUtils.getServerIpAddress(mContext);
            mServer.start();

            LogUtil.v(TAG, "mPreassociateClient = ", mRemoteServicePort, " ip=", mServerIP);
            mPreassociateClient = new RemoteClient(mServerIP, mRemoteServicePort);
            mPreassociateClient.connect();

            IPreAssociateInterface preAssociateProxy = mPreassociateClient.getRemoteProxy(IPreAssociateInterface.class);
            ArrayList<String> appList = preAssociateProxy.getAppList();
            mDBHelper.addPackage(appList, Constants.STATUS_SUPPORT_APPS);
        } else {
            throw new RuntimeException("Didn't connect to remote device.");
        }
    }

    /**
     * Requires init to have set mServerIP and mRemoteServicePort; the pre-association client is
     * rebuilt only if init's connection dropped.
     */
    public void preassociate() throws Exception {
        // Stays true unless the whole negotiation below succeeds; it picks the AES key form.
        boolean isOld = true;
        LogUtil.v(TAG, "try to connect to preassociate server = ", mRemoteServicePort, " ip=", mServerIP);
        try {
            if (!mPreassociateClient.isConnected()) {
                mPreassociateClient = new RemoteClient(mServerIP, mRemoteServicePort);
                mPreassociateClient.connect();
            }

            try {
                mRSAKey = RSAUtil.genKey();
            } catch (NoSuchAlgorithmException e) {
                LogUtil.e(TAG, e.getMessage(), e);
            }

            IPreAssociateInterface preAssociateProxy = mPreassociateClient.getRemoteProxy(IPreAssociateInterface.class);
            byte[] KeyBytes = null;
            String selectVersion = "5.0";
            // At or below FROYO negotiation is skipped, so the "5.0" and old-key paths are used.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                try {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("key_version", "N,2");
                    map.put("key_sense_version", "5.5");
                    // A reply of key_sense_version=5.5 and slot=true sets selectVersion to "5.5",
                    // REMOTE_SDCARD to true and isOld to false; an empty reply keeps "5.0", clears
                    // REMOTE_SDCARD and still sets isOld false.
                    HashMap<String, String> ret = preAssociateProxy.preassociation(map);
                    if (ret.containsKey("key_sense_version")) {
                        selectVersion = ret.get("key_sense_version");
                    }
                    if (ret.containsKey("slot")) {
                        boolean hasSlot = Boolean.parseBoolean(ret.get("slot"));
                        DNAProvider.REMOTE_SDCARD = hasSlot;
                        LogUtil.d(TAG, "has key slot:", DNAProvider.REMOTE_SDCARD);
                    } else {
                        DNAProvider.REMOTE_SDCARD = false;
                        LogUtil.d(TAG, "no key slot");
                    }
                    if (ret.containsKey("phone_reserved_size")) {
                        StorageUtil.SERVER_PHONE_RESERVED_SIZE = Long.parseLong(ret.get("phone_reserved_size"));
                        LogUtil.d(TAG, "server reserved size:", StorageUtil.SERVER_PHONE_RESERVED_SIZE);
                    }
                    DNAProvider.REMOTE_SENSE_VERSION = selectVersion;
                    isOld = false;
                } catch (Exception e) {
                    LogUtil.w(TAG, e.getMessage(), e);
                    if (e instanceof RpcTimeoutException) {
                        throw e;
                    }
                }
            }

            PublicKey publicKey = mRSAKey.getPublic();
            KeyBytes = publicKey.getEncoded();
            byte[] AESKeyBytes = preAssociateProxy.getKey(KeyBytes);
            byte[] keysbytes;
            // Decryption follows selectVersion ("5.0" uses decrypt, anything else secureDecrypt),
            // while the key form follows isOld (genKey when old, genCBCKey otherwise).
            if ("5.0".equals(selectVersion)) {
                keysbytes = RSAUtil.decrypt(mRSAKey.getPrivate(), AESKeyBytes);
            } else {
                keysbytes = RSAUtil.secureDecrypt(mRSAKey.getPrivate(), AESKeyBytes);
            }
            LogUtil.v(TAG, "server is old?", isOld, selectVersion);
            if (isOld) {
                mAESKey = AESUtil.genKey(keysbytes);
            } else {
                mAESKey = AESUtil.genCBCKey(keysbytes);
            }
            DNAProvider.REMOTE_SENSE_VERSION = selectVersion;
            mRemoteRpcPort = preAssociateProxy.getPort();

            // Only built and keyed here, not connected; later calls connect it through
            // retryConnect when isConnected reports false.
            mClient = new RemoteClient(mServerIP, mRemoteRpcPort, RemoteService.EncryptionOption.ENCRYPT);
            mClient.setKey(mAESKey);
        }  finally {
            // Runs on success and failure alike, so the pre-association channel is always closed
            // afterwards.
            mPreassociateClient.disconnect();
        }
    }


    /**
     * Requires preassociate, as mClient is used without a null check; stores the remote free space
     * that the peer returns.
     */
    public void exchangeData(int httpPort) throws RemoteException, NoConnectionException {
        if (!mClient.isConnected()) {
            retryConnect();
        }
        LogUtil.v(TAG, "exchangeData");
        IRpcInterface proxy = mClient.getRemoteProxy(IRpcInterface.class);
        long availableStorage = proxy.exchangeDeviceInfo(BuildUtil.getModelName(), mServicePort, httpPort, "N,2");
        RemoteStorageUtil.setAvailableStorageSpace(availableStorage);
    }

    /**
     * Refreshes remote free space first; only when isExternalStorageEnough(backupSize) holds is
     * the list stored as STATUS_BACKUP_APPS and sent, returning true, otherwise nothing is sent.
     */
    public boolean sendBackupList(ArrayList<String> appList, long backupSize) throws RemoteException, NoConnectionException {
        if (!mClient.isConnected()) {
            retryConnect();
        }
        IRpcInterface proxy = mClient.getRemoteProxy(IRpcInterface.class);
        long availableStorage = proxy.getAvailableSpace();
        RemoteStorageUtil.setAvailableStorageSpace(availableStorage);
        LogUtil.d(TAG, "need=", backupSize, " remote=", availableStorage);
        if (RemoteStorageUtil.isExternalStorageEnough(backupSize)) {
            // The two entries are appended to the caller's own list, so they are stored, sent and
            // visible to the caller.
            if (appList.contains("com.android.providers.settings")) {
                appList.add("_com.htc.backup.wallpaper");
                appList.add("com.htc.sdm");
            }
            mDBHelper.addPackage(appList, Constants.STATUS_BACKUP_APPS);
            proxy.sendBackupList(appList);
            return true;
        }
        return false;
    }

    /**
     * A RemoteException from the call returns false; a failed reconnect throws
     * NoConnectionException instead.
     */
    public boolean sendBackupDataReady() throws NoConnectionException {
        if (!mClient.isConnected()) {
            retryConnect();
        }
        IRpcInterface proxy = mClient.getRemoteProxy(IRpcInterface.class);
        try {
            proxy.sendBackupDataReady();
        } catch (RemoteException e) {
            LogUtil.e(TAG, e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Only a RemoteException from connect becomes NoConnectionException; other failures propagate.
     */
    private void retryConnect() throws NoConnectionException {
        LogUtil.e(TAG, "client disconnected, retry");
        mClient = new RemoteClient(mServerIP, mRemoteRpcPort, RemoteService.EncryptionOption.ENCRYPT);
        mClient.setKey(mAESKey);
        try {
            mClient.connect();
        } catch (RemoteException e) {
            throw new NoConnectionException();
        }
    }

    /**
     * Any failure, including a failed reconnect, is only logged.
     */
    public void setFileLength(String packageName, int fileLength) {
        try {
            if (mClient == null || !mClient.isConnected()) {
                retryConnect();
            }
            IRpcInterface proxy = mClient.getRemoteProxy(IRpcInterface.class);
            proxy.setFileLength(packageName, fileLength);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returns null when reconnecting fails; a RemoteException from the call still propagates.
     */
    public HashMap<String, String> exchangeData(HashMap<String, String> params) throws RemoteException {
        HashMap<String, String> ret = null;
        try {
            if (mClient == null || !mClient.isConnected()) {
                retryConnect();
            }
            IRpcInterface proxy = mClient.getRemoteProxy(IRpcInterface.class);
            ret = proxy.exchangeData(params);
        } catch (NoConnectionException e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
        return ret;
    }

    public void operationCanceled() {
        LogUtil.e(TAG, "operationCanceled");
        try {
            if (mClient == null || !mClient.isConnected()) {
                retryConnect();
            }
            IRpcInterface proxy = mClient.getRemoteProxy(IRpcInterface.class);
            proxy.operationCanceled();
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        } finally {
            // Always disconnects, so later calls must reconnect; retryConnect assigns mClient
            // before connecting.
            mClient.disconnect();
        }
    }

    public Key getKey() {
        return mAESKey;
    }

    /**
     * Served by mServer on mServicePort; each method runs when the peer calls it.
     */
    private class SyncImpl implements ISyncInterface {

        @Override
        public void updateSyncStatus(String packageName, int status) throws RemoteException {
            mDBHelper.updatePackageStatus(packageName, status);
        }

        @Override
        public void onRestoreFinished() throws RemoteException {
            mService.onRemoteRestoreFinished();
        }

        @Override
        public void operationCanceled() throws RemoteException {
            mService.onRemoteCanceled();
        }
    }
}
