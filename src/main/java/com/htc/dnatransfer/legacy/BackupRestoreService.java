/*
 * Runs the backup side of a device-to-device transfer as a foreground service that activities bind
 * to in-process. An optional Wi-Fi connection step (connectToWifiAp) or initBackupSide resets the
 * session state and starts a fresh handler thread. initBackupSide then builds the modules,
 * registers them by class name for getModule, and queues PRE_BACKUP. NonUiHandler then steps
 * through starting the file server, exchanging the file port over RPC, sending the chosen package
 * list and starting the backup. Errors, user or remote cancels and completion all meet in
 * handleError, changeState and doRelease, which cancel the modules and queue one release on the
 * same handler thread.
 */
package com.htc.dnatransfer.legacy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.htc.dnatransfer.backupservice.provider.DNAProvider;
import com.htc.dnatransfer.backupservice.provider.LocalDBHelper;
import com.htc.dnatransfer.legacy.exception.NoConnectionException;
import com.htc.dnatransfer.legacy.fileserver.FileServerModule;
import com.htc.dnatransfer.legacy.manager.BackupModule;
import com.htc.dnatransfer.legacy.rpc.RpcModule;
import com.htc.dnatransfer.legacy.utils.ErrorHandler;
import com.htc.dnatransfer.legacy.utils.LogUtil;
import com.htc.dnatransfer.legacy.utils.RemoteStorageUtil;
import com.htc.dnatransfer.legacy.utils.StorageUtil;
import com.htc.dnatransfer.legacy.utils.WakeLockUtils;
import com.htc.dnatransfer.legacy.vo.BackupServiceInfo;
import com.htc.dnatransfer.legacy.wifi.ConnectionModule;
import com.htc.dnatransfer.legacy.wifi.WifiModule;
import com.htc.dnatransfer.legacy.wifi.WifiUtils;

import java.io.File;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Two locks guard separate things: the instance monitor serialises changeState and handleError,
 * and mLock keeps initialize and _onRelease from overlapping.
 */
public class BackupRestoreService extends Service implements IFrisbeeService{
    private static final String TAG = BackupRestoreService.class.getSimpleName();
    private LocalBinder mLocalBinder = new LocalBinder();
    private ConnectionModule mConnectionModule;
    private RpcModule mRpcModule;
    private FileServerModule mFileModule;
    private BackupModule mBackupModule;
    private LocalDBHelper mDBHelper;
    private ArrayList<String> mBackupList;
    private ErrorState mErrorState = ErrorState.NA;
    private State mCurrentState;
    /**
     * Reset to false by initialize, so each session can be released exactly once; volatile lets
     * doRelease test it before taking ReleaseLock.
     */
    private volatile Boolean mIsOnRelease = false;
    private final Object ReleaseLock = new Object();
    private NonUiHandler mHandler;
    private WifiModule mWifiModule;

    private final Object mLock = new Object();
    private EstimateModule mEstimateModule;
    /**
     * Static, so it keeps its value across service instances; set through removeSDCardFile and
     * cleared by initialize.
     */
    public static boolean sRemove_Sdcard = false;
    /**
     * Set by the first cancelTask and cleared only by initialize, so module cancellation runs at
     * most once per session.
     */
    private AtomicBoolean isCanceled = new AtomicBoolean(false);
    
    /**
     * Keyed by Class.getName(), so getModule only finds a module by its exact registered class,
     * not by a superclass or interface; cleared on release.
     */
    private ConcurrentHashMap<String, IFrisbeeModule> mModuleMaps = new ConcurrentHashMap<String, IFrisbeeModule>();
    private long mTotalSize;
    /**
     * Stays false until the package list has been accepted; while false, showNotification posts
     * nothing.
     */
    private boolean mNotificationShowed = false;
    private Handler mCompleteHandler;
    /**
     * -1 means no network to return to; otherwise holds the network that was active before the
     * transfer, which _onRelease reconnects.
     */
    private int mNetworkId = -1;
    
    public enum State {
        UNINIT, ON_APP_LIST_RETURN, BACKUP, MISSION_COMPLETED, REMOTE_CANCELED, ERROR, USER_CANCEL
    }
    
    /**
     * Written and read as its ordinal, both in the parcel and in the failure broadcast extra, so
     * reordering or inserting constants changes what receivers decode.
     */
    public enum ErrorState implements Parcelable {
        NA,
        NO_CONNECTION,
        NO_BACKUP_LIST,
        RECEIVE_DATA_FAIL,
        CONNECT_SERVER_FAIL,
        FILE_TRANSFER_FAILED,
        RPC_FAIL,
        REMOTE_CANCEL,
        USER_CANCEL;
        
        public static final Parcelable.Creator<ErrorState> CREATOR = new Creator<ErrorState>() {
            @Override
            public ErrorState[] newArray(int size) {
                return new ErrorState[size];
            }
            
            @Override
            public ErrorState createFromParcel(Parcel source) {
                // Reads back the ordinal written by writeToParcel; an out-of-range int throws
                // ArrayIndexOutOfBoundsException.
                return ErrorState.values()[source.readInt()];
            }
        };
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }
    }

    /**
     * Returns the service object itself, so binding works only from the same process.
     */
    public class LocalBinder extends Binder {
        public BackupRestoreService getService() {
            return BackupRestoreService.this;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return mLocalBinder;
    }

    @Override
    public void onCreate() {
        LogUtil.v(TAG, "service onCreate()");
        super.onCreate();
        // The notification opens MainActivity when tapped.
        Intent notifyIntent =  new Intent(this, MainActivity.class); 
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
        
        String contentTitle = getString(R.string.lap_headline);
        String contentText = getString(R.string.lap_instruction);
        Notification notification;
        // On API 26 and later a notification must name a channel, so the "default" channel is
        // created here before startForeground posts it.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			notification = new Notification.Builder(this,"default")
					.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentIntent(contentIntent).build();
			NotificationChannel chan = new NotificationChannel("default", "Primary Channel",
					NotificationManager.IMPORTANCE_DEFAULT);
			NotificationManager notificationManager = (NotificationManager) getSystemService(
					Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(chan);

		} else {
			notification = new Notification.Builder(this)
					.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentIntent(contentIntent).build();
		}
        
        // Ongoing, and id 12816 is reused by showNotification's ongoing updates, which therefore
        // replace this text instead of adding a second entry.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        startForeground(12816, notification);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system will not recreate the service after killing it; work only
        // runs through binding calls.
        return Service.START_NOT_STICKY;
    }
    
    /**
     * Once the state is ERROR or a cancel state, later changes are ignored, so a late step cannot
     * mark a failed session as BACKUP or completed. Cancel states are routed on to handleError so
     * they broadcast and release.
     */
    private synchronized void changeState(State state){
        LogUtil.d(TAG, "changeState", state);
        if(mCurrentState == State.ERROR){
            LogUtil.w(TAG, "skip change state because state=error");
            return ;
        }
        if(mCurrentState == State.REMOTE_CANCELED || mCurrentState == State.USER_CANCEL){
            LogUtil.w(TAG, "skip change state because state=canceled");
            return ;
        } 
        
        mCurrentState = state;
        // mCurrentState is already the cancel state here; handleError accepts that because its
        // cancel-state check lets cancel errors through.
        if(state == State.USER_CANCEL){
            handleError(ErrorState.USER_CANCEL);
        } else if (state == State.REMOTE_CANCELED) {
            handleError(ErrorState.REMOTE_CANCEL);
        }
    }
    
    @Override
    public void onDestroy() {
        LogUtil.v(TAG, "service onDestroy()");
        ErrorHandler.clear();
        removeNotification();
        // Static value shared with other code, reset so a later session does not inherit the
        // reserved size.
        StorageUtil.SERVER_PHONE_RESERVED_SIZE = 0;
        super.onDestroy();
    }
    
    @Override
    public synchronized void handleError(ErrorState error) {
        LogUtil.v(TAG, "setStateError=", error);
        if (mCurrentState == State.MISSION_COMPLETED || mCurrentState == State.ERROR) {
            LogUtil.v(TAG, "skip error because current state is completed or error");
            return;
        }
        
        if (error != ErrorState.USER_CANCEL && error != ErrorState.REMOTE_CANCEL
                && (mCurrentState == State.USER_CANCEL || mCurrentState == State.REMOTE_CANCELED)) {
            LogUtil.v(TAG, "skip error because state is canceled");
            return;
        }
        
        LogUtil.test("ERR", error);
        if (error == ErrorState.USER_CANCEL) {
            mCurrentState = State.USER_CANCEL;
        } else if (error == ErrorState.REMOTE_CANCEL) {
            mCurrentState = State.REMOTE_CANCELED;
        } else {
            mCurrentState = State.ERROR;
        }
        
        mErrorState = error;
        Intent intent = new Intent("com.htc.dnatransfer.ACTION_ON_FAILED");
        intent.putExtra("state", mErrorState.ordinal());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // A user cancel gets no notification, since the user started it; remote cancels and errors
        // get their own text under id 12817.
        if (mCurrentState == State.REMOTE_CANCELED) {
            showNotification(R.string.lap_remote_cancel, false);
        } else if (mCurrentState != State.USER_CANCEL) {
            showNotification(R.string.lap_errorstring, false);
        } 
	
	
	// Cancel is posted at the front of the handler queue, so modules stop before the release
	// message that doRelease adds behind it.
	cancelTask();
        doRelease();
    }
    
    /**
     * Stores the list and size for the handler thread to read; without a handler no message is
     * sent and the list just waits in the fields.
     */
    public void sendBackupList(ArrayList<String> backupList, long size) {
        LogUtil.d(TAG, "sendBackupList total size=", size);
        mBackupList = backupList;
        mTotalSize = size;
        if (mHandler != null) {
            mHandler.sendEmptyMessage(NonUiHandler.STATE_SEND_PACKAGE_LIST);
        }
    }

    public HashMap<String, BackupServiceInfo> getBackupServiceMap(ArrayList<String> packageList) {
        LogUtil.d(TAG, "getBackupServiceMap");
        return mBackupModule.getBackupServiceMap(packageList);
    }

    /**
     * A non-null mConnectionModule means connectToWifiAp already ran initialize for this session,
     * so only that module is torn down; otherwise initialize runs here. Either way, session reset
     * happens once before the modules are rebuilt.
     */
    public void initBackupSide() {
        if (mConnectionModule != null) {
            mConnectionModule.onDestroy();
            mConnectionModule = null;
        }else{
            initialize();
        }
        prepareModule();
        mEstimateModule = new EstimateModule();
        mEstimateModule.onCreate(BackupRestoreService.this);
        mModuleMaps.put(EstimateModule.class.getName(), mEstimateModule);
        // A Wi-Fi drop is an error only before completion; after MISSION_COMPLETED the disconnect
        // is expected during release.
        mWifiModule.setCallback(new WifiModule.IWifiCallback() {
            @Override
            public void onWifiDisconnect() {
                if (mCurrentState != State.MISSION_COMPLETED) {
                    handleError(ErrorState.NO_CONNECTION);
                }
            }
        });
       
        // Must come after prepareModule, since PRE_BACKUP uses mFileModule and then mRpcModule.
        mHandler.sendEmptyMessage(NonUiHandler.PRE_BACKUP);
    }

    private void prepareModule() {
        // init all modules
        mBackupModule = new BackupModule();
        mBackupModule.onCreate(BackupRestoreService.this);
        mFileModule = new FileServerModule();
        mFileModule.onCreate(BackupRestoreService.this);
        mRpcModule = new RpcModule();
        mRpcModule.onCreate(BackupRestoreService.this);
        mWifiModule = new WifiModule();
        mWifiModule.onCreate(BackupRestoreService.this);
        // Registration is what getModule reads, so a module created here but not put into the map
        // would make getModule throw.
        mModuleMaps.put(FileServerModule.class.getName(), mFileModule);
        mModuleMaps.put(RpcModule.class.getName(), mRpcModule);
        mModuleMaps.put(BackupModule.class.getName(), mBackupModule);
        mModuleMaps.put(WifiModule.class.getName(), mWifiModule);
    }
    
    /**
     * Double-checked: the volatile read skips the lock on repeat calls, and the check inside
     * ReleaseLock ensures only one STATE_ON_RELEASE is queued even when threads race.
     */
    public void doRelease() {
        LogUtil.d(TAG, "doRelease");
        if(mIsOnRelease){
            LogUtil.v(TAG, "already released");
            return;
        }
        
        synchronized (this.ReleaseLock) {
            if (!this.mIsOnRelease) {
                mIsOnRelease = true;
                mHandler.sendEmptyMessage(NonUiHandler.STATE_ON_RELEASE);
            }
        }
    }
    
    @Override
    public Context getAppContext(){
        return this.getApplicationContext();
    }
    
    // method for module
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getModule(Class<T> clz) {
        String name = clz.getName();
        if (mModuleMaps.containsKey(name)) {
            return (T) mModuleMaps.get(name);
        }
        throw new RuntimeException("Cannot find module " + name);
    }
    
    /**
     * The flag makes a second call a no-op, so repeated errors do not post duplicate cancel runs.
     */
    private void cancelTask(){
        LogUtil.v(TAG, "cancelTask");
        if(isCanceled.get()){
            LogUtil.v(TAG, "already canceled, skip");
            return;
        }
        isCanceled.set(true);
        if(mHandler != null){
            mHandler.postAtFrontOfQueue(new Runnable() {
                
                @Override
                public void run() {
                    // mConnectionModule is never put into mModuleMaps, so it must be cancelled
                    // explicitly; the RPC module goes second and is skipped in the loop so it is
                    // not cancelled twice.
                    if(mConnectionModule != null){
                        mConnectionModule.onCancel();
                    }
                    
                    if(mRpcModule != null){
                        mRpcModule.onCancel();
                    }

                    Iterator<IFrisbeeModule> iModule = mModuleMaps.values().iterator();
                    while(iModule.hasNext()) {
                        IFrisbeeModule module = iModule.next();
                        if(module.equals(mRpcModule)){
                            continue;
                        }else{
                            module.onCancel();
                        }
                    }
                }
            });
        }
    }

    /**
     * Resets per-session static and instance state under mLock, takes the wake lock and remembers
     * the current network unless its SSID contains the fixed marker string.
     */
    private void initialize(){        
        synchronized (mLock){
            DNAProvider.IS_NEW_DISPLAY = false;
            sRemove_Sdcard = false;
            mNetworkId  = -1;
            isCanceled.set(false);
            WakeLockUtils.lock(getApplicationContext());
            WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            if(info != null && !WifiUtils.trimSSID(info.getSSID()).contains("HTC transfer tool")){
                // Saved so _onRelease can rejoin this network when the transfer ends.
                mNetworkId = info.getNetworkId();
            }

            mDBHelper = new LocalDBHelper(BackupRestoreService.this);
            
            // Quitting the old looper drops any messages still queued from a previous session
            // before a new thread replaces it.
            if(mHandler != null){
                mHandler.getLooper().quit();
            }
            mNotificationShowed = false;
            HandlerThread ht = new HandlerThread("ht");
            ht.start();
            mHandler = new NonUiHandler(ht.getLooper());
            // Posted first on the new handler, so wiping old files and database rows runs before
            // any later step message.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeAllData(); // remove all backup files
                    mDBHelper.removeAll();
                }
            });
            
            changeState(State.UNINIT);
            mErrorState = ErrorState.NA;
            mIsOnRelease = false;
        }
    }
    
    /**
     * Quitting the completion thread first drops a pending finished broadcast and notification, so
     * they do not follow a user cancel.
     */
    public void onCancel(){
        LogUtil.d(TAG, "oncancel");
        if(mCompleteHandler != null){
            mCompleteHandler.removeCallbacksAndMessages(null);
            mCompleteHandler.getLooper().quit();
        }
        changeState(State.USER_CANCEL);
    }
    
    @Override
    public void onRemoteRestoreFinished(){
        LogUtil.v(TAG, "onRemoteRestoreFinished");
        // Completion runs on the handler thread, so it is ordered after any step message already
        // queued.
        mHandler.sendEmptyMessage(NonUiHandler.STATE_COMPLETED);
    }
    
    @Override
    public void onRemoteCanceled(){
        LogUtil.v(TAG, "onRemoteCanceled");
        changeState(State.REMOTE_CANCELED);
    }

    @Override
    public State getState() {
        return mCurrentState;
    }

    /**
     * Deletes only the direct entries of the app files directory; File.delete cannot remove a
     * directory that still has contents, and any exception is logged and ignored.
     */
    private void removeAllData() {
        try {
            File file = getFilesDir();
            File[] fileList = file.listFiles();
            if (fileList != null) {
                for (File backupData : fileList) {
                    backupData.delete();
                }
            }
        } catch (Exception e) {
            LogUtil.w(TAG, e.getMessage(), e);
        }
    }
    
    /**
     * Runs on the handler thread whose looper it quits; the current message still finishes, and
     * later ones are dropped. In UNINIT nothing is released, only logged.
     */
    private void _onRelease() {
        LogUtil.d(TAG, "_onRelease");
        synchronized (mLock) {
            if(mCurrentState == State.UNINIT){
                LogUtil.w(TAG, "release after init.");
            }else{
                WakeLockUtils.unlock();
                mHandler.getLooper().quit();
                if(mConnectionModule != null){
                    mConnectionModule.onDestroy();
                    mConnectionModule = null;
                    // Network entries are removed only when a connection module existed, that is,
                    // when the Wi-Fi step ran for this session.
                    WifiUtils.removeNetworks(this);
                }
                if(mRpcModule != null){
                    mRpcModule.onDestroy();
                }
                
                if(mFileModule != null){
                    mFileModule.onDestroy();
                }
                
                if(mBackupModule != null){
                    mBackupModule.onDestroy();
                }
                
                if(mWifiModule != null){
                    mWifiModule.onDestroy();
                }
                
                if(mEstimateModule != null){
                    mEstimateModule.onDestroy();
                }
                
                // Stored entries are URI strings, so each is parsed to a path before its file is
                // deleted.
                HashSet<String> removeSet = mDBHelper.getDeleteFileSet();
                for(String file : removeSet){
                    new File(Uri.parse(file).getPath()).delete();
                }
                
                mDBHelper.clear();
                removeAllData();
                mModuleMaps.clear();
                // With mNetworkId still -1 this passes -1, meaning no saved network was recorded.
                WifiUtils.connectToWifi(getApplicationContext(), mNetworkId);
                // Cleared so sendBackupList and cancelTask skip posting once released; initialize
                // creates a new handler.
                mHandler = null;
                // true also removes the foreground notification 12816.
                stopForeground(true);
            }
        }
    }

    /**
     * All session steps run here in message order on one background thread, so module calls never
     * block the UI thread. Codes 0, 1, 3, 7 and 8 are the only values handled; others are ignored.
     */
    private class NonUiHandler extends Handler{
        public NonUiHandler(Looper looper) {
            super(looper);
        }
        public static final int PRE_BACKUP = 0;
        private static final int STATE_RPC_SEND_SERVER_FILE_PORT = 1;
        private static final int STATE_SEND_PACKAGE_LIST = 3;
        private static final int STATE_ON_RELEASE = 7;
        private static final int STATE_COMPLETED = 8;
        @Override
        public void handleMessage(Message msg){
            LogUtil.v(TAG, "NonUiHandler: ", msg.what);
            try {
                switch (msg.what) {
                case PRE_BACKUP: {
                    mFileModule.startService();
                    // Queued only after the file server starts, so getPort in the next step has a
                    // port to send.
                    sendEmptyMessage(STATE_RPC_SEND_SERVER_FILE_PORT);
                    break;
                }
                case STATE_RPC_SEND_SERVER_FILE_PORT: {

                    try {
                        mRpcModule.init();
                        Intent intent = new Intent("com.htc.dnatransfer.ACTION_APP_LIST_RETURN");
                        LocalBroadcastManager.getInstance(BackupRestoreService.this).sendBroadcast(intent);
                        // The state is set after the broadcast and before preassociate, so a
                        // failure later in this block is reported while in ON_APP_LIST_RETURN.
                        changeState(State.ON_APP_LIST_RETURN);
                        mRpcModule.preassociate();
                        int filePort = mFileModule.getPort();
                        mRpcModule.exchangeData(filePort);
                    } catch (Exception e) {
                        LogUtil.e(TAG, e.getMessage(), e);
                        // The RPC module is destroyed before ErrorHandler gets this handler, the
                        // step code and CONNECT_SERVER_FAIL.
                        mRpcModule.onDestroy();
                        ErrorHandler.onError(BackupRestoreService.this, this, STATE_RPC_SEND_SERVER_FILE_PORT,
                                ErrorState.CONNECT_SERVER_FAIL, true);
                    }
                    break;
                }
                case STATE_SEND_PACKAGE_LIST: {
                    try {
                        boolean ret = mRpcModule.sendBackupList(mBackupList, mTotalSize);
                        if (!ret) {
                            // A false result means the remote refused the list. The storage check
                            // only chooses which of the two broadcasts the UI receives: too little
                            // space on the remote gives the storage warning.
                            boolean storageNotEnough = RemoteStorageUtil.isRemoteStorageNotEnough(mTotalSize);
                            if (storageNotEnough) {
                                Intent intent = new Intent("com.htc.dnatransfer.ACTION_ON_REMOTE_STORAGE_LOW");
                                LocalBroadcastManager.getInstance(BackupRestoreService.this).sendBroadcast(intent);
                                LogUtil.v(TAG, "Low storage warning");
                            } else {
                                Intent intent = new Intent("com.htc.dnatransfer.ACTION_ON_LIST_SEND_FAIL");
                                LocalBroadcastManager.getInstance(BackupRestoreService.this).sendBroadcast(intent);
                            }
                            return;
                        }
                        // backward compatible
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                            try {
                                HashMap<String, String> versionMap = new HashMap<String, String>();
                                versionMap.put("action", String.valueOf(0));
                                mRpcModule.exchangeData(versionMap);
                                DNAProvider.IS_NEW_DISPLAY = true;
                            } catch (UndeclaredThrowableException e) {
                                DNAProvider.IS_NEW_DISPLAY = false;
                            }
                        } else {
                            DNAProvider.IS_NEW_DISPLAY = false;
                        }
                        LogUtil.v(TAG, "new ui display=", DNAProvider.IS_NEW_DISPLAY);
                        
                        Intent intent = new Intent("com.htc.dnatransfer.ACTION_ON_LIST_SEND");
                        LocalBroadcastManager.getInstance(BackupRestoreService.this).sendBroadcast(intent);
                        
                        // Called through BackupRestoreService.this because changeState is private
                        // to the outer class.
                        BackupRestoreService.this.changeState(State.BACKUP);
                        mBackupModule.startBackup(mBackupList);
                        // Set before showNotification, which would otherwise skip; from here on
                        // error and completion notices are also shown.
                        mNotificationShowed = true;
                        
                        showNotification(R.string.lap_backup_progress_headline, true);
                    } catch (RemoteException e) {
                        ErrorHandler.onError(BackupRestoreService.this, this, STATE_SEND_PACKAGE_LIST,
                                ErrorState.RPC_FAIL, true);
                    } catch (NoConnectionException e) {
                        // Lost connection passes false to ErrorHandler, while RPC failure passes
                        // true, so the two are handled differently there.
                        ErrorHandler.onError(BackupRestoreService.this, this, STATE_SEND_PACKAGE_LIST,
                                ErrorState.NO_CONNECTION, false);
                    }
                    break;
                }

                case STATE_ON_RELEASE: {
                    _onRelease();
                    break;
                }
                case STATE_COMPLETED: {
                    // If an error or cancel came first, changeState ignores this, yet doRelease
                    // and the delayed notice still run.
                    changeState(State.MISSION_COMPLETED);
                    // Only queues STATE_ON_RELEASE behind this message on the same thread, so
                    // release runs after this case returns.
                    doRelease();
                    HandlerThread ht = new HandlerThread("notifyComplete");
                    ht.start();
                    mCompleteHandler = new Handler(ht.getLooper()); //use new handler to make sure message is send after release
                    int delayMillis = 3000;
                    // Example: a list holding the platform settings provider package waits 6000 ms
                    // before the finished notice; any other list waits 3000 ms.
                    if (mBackupList != null && mBackupList.contains("com.android.providers.settings")) {
                        delayMillis = 6000;
                    }
                    mCompleteHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent("com.htc.dnatransfer.ACTION_ON_ALL_ACTION_FINISHED");
                            intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                            LocalBroadcastManager.getInstance(BackupRestoreService.this).sendBroadcast(intent);
                            showNotification(R.string.lap_backup_complete_headline, false);
                            // The one-shot thread quits itself once its single task has run.
                            mCompleteHandler.getLooper().quit();
                        }
                    }, delayMillis);
                    break;
                }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage(), e);
                handleError(ErrorState.RPC_FAIL);
            }
        }
    }

    @Override
    public boolean isCanceled() {
        // True once cancelTask ran or while in ERROR; a remote cancel counts only after cancelTask
        // has set the flag.
        return isCanceled.get() || isError();
    }

    private boolean isError(){
        return mCurrentState == State.ERROR;
    }
    
    /**
     * Needs prepareModule to have run, since mBackupModule is null before that.
     */
    public <T> ArrayList<T> getSortedList(ArrayList<T> packageList) {
        return mBackupModule.getSortedList(packageList);
    }
    
    @Override
    public void connectToWifiAp() {
        LogUtil.v(TAG, "connect to wifi ap");
        // Resets the session before creating the connection module; initBackupSide relies on this
        // module being non-null to skip a second reset.
        initialize();
        mConnectionModule = new ConnectionModule();
        mConnectionModule.onCreate(BackupRestoreService.this);
        
    }
    
    @Override
    public void connectToWifiAp(String ssid) {
        if(mConnectionModule != null){
            mConnectionModule.connectToNext(ssid);
        }else{
            LogUtil.w(TAG, "ConnectionModule is null");
        }
    }

    @Override
    public void connectToNext() {
        if(mConnectionModule != null){
            mConnectionModule.connectToNext();
        }else{
            LogUtil.w(TAG, "ConnectionModule is null");
        }
    }

    @Override
    public String getServerModel() {
        // Returns an empty string when no connection step is active.
        return mConnectionModule != null ? mConnectionModule.getServerModel() : "";
    }

    public void onActivityPause(){
        if(mConnectionModule != null){
            mConnectionModule.onPause();
        }
    }
    
    public void onActivityResume(){
        if(mConnectionModule != null){
            mConnectionModule.onResume();
        }
    }

    /**
     * Ongoing updates reuse id 12816 and replace the foreground text; final notices use 12817 and
     * auto-cancel when tapped.
     */
    private void showNotification(int statusId, boolean isOngoing){
        if(!mNotificationShowed){
            LogUtil.v(TAG, "didn't show start notification, skip others");
        }else{
            NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification;
            Intent notifyIntent =  new Intent(this, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);
            
            String contentTitle = getString(R.string.lap_headline);
            String contentText = getString(statusId);
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            	notification = new Notification.Builder(this,"default")
    					.setContentTitle(contentTitle)
    					.setContentText(contentText)
    					.setSmallIcon(R.drawable.ic_launcher)
    					.setContentIntent(contentIntent).build();
            	// Creating a channel that already exists only updates it, so repeating this on
            	// every call works.
            	NotificationChannel chan = new NotificationChannel("default", "Primary Channel",
    					NotificationManager.IMPORTANCE_DEFAULT);
    			mNM.createNotificationChannel(chan);
    		} else {
    			notification = new Notification.Builder(this)
    					.setContentTitle(contentTitle)
    					.setContentText(contentText)
    					.setSmallIcon(R.drawable.ic_launcher)
    					.setContentIntent(contentIntent).build();
    		}
            
            notification.flags = isOngoing ? Notification.FLAG_ONGOING_EVENT : Notification.FLAG_AUTO_CANCEL;
            mNM.notify(isOngoing ? 12816 : 12817, notification);
        }
    }
    
    /**
     * Cancels both ids used by this service, the foreground and ongoing one and the final notice.
     */
    public void removeNotification(){
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(12816);
        mNM.cancel(12817);
    }

    public void removeSDCardFile(boolean needRemove){
        sRemove_Sdcard = needRemove;
    }
}
