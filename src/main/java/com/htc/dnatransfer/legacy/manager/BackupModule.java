/*
 * Runs the sending side of a backup as a module of a frisbee service. When created, it gets a
 * BackupService through a helper; it then lists and orders the packages that service can back up
 * and starts a backup with a callback. Each callback records one package's result under a shared
 * lock, and three media-like packages also report their file count and size over RPC. Once every
 * package has reported, work moves to a private handler thread, which prepares file access and
 * tells the peer that backup data is ready. onCreate must run before the other methods, and
 * onDestroy releases the helper and stops the thread.
 */
package com.htc.dnatransfer.legacy.manager;

import android.app.backup.BackupDataInput;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.dnatransfer.backupservice.BackupService;
import com.htc.dnatransfer.backupservice.agent.message.MessageBackupAgent;
import com.htc.dnatransfer.backupservice.aidl.IBackupCallback;
import com.htc.dnatransfer.backupservice.provider.DNAProvider;
import com.htc.dnatransfer.legacy.BackupRestoreService;
import com.htc.dnatransfer.legacy.IFrisbeeModule;
import com.htc.dnatransfer.legacy.IFrisbeeService;
import com.htc.dnatransfer.legacy.exception.NoConnectionException;
import com.htc.dnatransfer.legacy.fileserver.FileServerModule;
import com.htc.dnatransfer.legacy.rpc.RpcModule;
import com.htc.dnatransfer.legacy.utils.Constants;
import com.htc.dnatransfer.legacy.utils.EasyUtil;
import com.htc.dnatransfer.legacy.utils.LogUtil;
import com.htc.dnatransfer.legacy.utils.ServiceHelperCS;
import com.htc.dnatransfer.legacy.vo.BackupServiceInfo;
import com.htc.dnatransfer.legacy.wrapper.BackupDataWrapper;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

public class BackupModule implements IFrisbeeModule {
  private static final String TAG = BackupModule.class.getSimpleName();
  private Context mContext;
  private IFrisbeeService mFrisbeeService;
  private Handler mHandler;

  /**
   * Package names last returned by the backup service; the list is refilled on every
   * getBackupServiceMap call.
   */
  ArrayList<String> mAppList = new ArrayList<String>();

  private ServiceHelperCS mServiceHelper;
  private BackupService mService;
  /**
   * Maps each package name to the result URI of a successful backup; it is also the lock that
   * guards itself and mFailCount.
   */
  HashMap<String, String> mUriMaps = new HashMap<String, String>();

  /**
   * Number of packages in the current backup; the ready message goes out when successes plus
   * failures reach this count.
   */
  private int mBackupLength = 0;
  private int mFailCount = 0;

  /**
   * Package groups used by getSortedList: these go after ordinary packages and sLocalAgentMaps
   * members go after them, while sGoogleBackupAgentMaps members stay in the ordinary group.
   */
  private static HashSet<String> sDNASupportMaps = new HashSet<String>();
  static {
    sDNASupportMaps.add(MessageBackupAgent.PACKAGE_NAME);
    sDNASupportMaps.add( "com.htc.htccontacts.frisbee");
  }
  private static HashSet<String> sGoogleBackupAgentMaps = new HashSet<String>();
  static {
    sGoogleBackupAgentMaps.add("com.htc.calendar");
 }
  private static HashSet<String> sLocalAgentMaps = new HashSet<String>();
  static {
    sLocalAgentMaps.add( "com.htc.musicbackup");
    sLocalAgentMaps.add( "com.htc.sdcardbackup");
    sLocalAgentMaps.add( "com.htc.applist.backup");
    sLocalAgentMaps.add("com.htc.agent.docagent");
    sLocalAgentMaps.add( "com.htc.backupapplications");
  }

  public void onCreate(IFrisbeeService service) {
    mFrisbeeService = service;
    mContext = mFrisbeeService.getAppContext();
    // The thread outlives this method and its looper is quit in onDestroy; work posted to mHandler
    // runs there rather than on the threads that deliver callbacks.
    HandlerThread ht = new HandlerThread("ht");
    ht.start();
    mHandler = new Handler(ht.getLooper());
    mServiceHelper = new ServiceHelperCS(mContext.getApplicationContext());
    // onCancel and getBackupServiceMap guard against this being null.
    mService = mServiceHelper.getService();
  }

  /** Interface Methods */
  @Override
  public void onCancel() {
    if (mService != null) {
      mService.onCancel();
    }
  }

  public void onDestroy() {
    LogUtil.d(TAG, "ondestroy");
    mServiceHelper.release();
    mHandler.getLooper().quit();
  }

  public BackupService getBackupService() {
    return mService;
  }

  /**
   * 1. get available backup packages from backup service 2. keep those packages which are in the
   * given package list
   */
  public HashMap<String, BackupServiceInfo> getBackupServiceMap(ArrayList<String> packageList) {
    LogUtil.d(TAG, "getBackupServiceMap in");
    // Starting with an empty array lets the loop below run zero times when there is no service.
    String[] pkgs = new String[0];

    if (mService != null) {
      pkgs = mService.getAvailablePackages();
    }

    if (mAppList.size() != 0) {
      LogUtil.e(TAG, "mAppList is not empty");
    }

    mAppList.clear();
    for (String str : pkgs) {
      mAppList.add(str);
      LogUtil.d(TAG, "package=", str);
    }

    HashMap<String, BackupServiceInfo> maps = new HashMap<String, BackupServiceInfo>();
    /** here is the final result. */
    for (String packageName : mAppList) {
      // Only packages that the service offers and the caller requested are kept; the rest are
      // dropped without notice.
      if (packageList.contains(packageName)) {
        BackupServiceInfo bsInfo = new BackupServiceInfo();
        bsInfo.packageName = packageName;
        // If the lookup throws, -1 remains and the package name is used as the display name.
        int res = -1;
        try {
          res = mService.getStringResByPackage(packageName);
        } catch (Exception e) {
        }
        bsInfo.setName(res != -1 ? mContext.getString(res) : packageName);
        // The agent type falls back to 0 if the service call throws.
        int type = 0;
        try {
          type = mService.getAgentTypeByPackage(packageName);
        } catch (Exception e) {
        }
        bsInfo.setAgentType(type);
        LogUtil.d(TAG, "add package(error)=", packageName);
        maps.put(packageName, bsInfo);
      }
    }
    return maps;
  }

  public <T> ArrayList<T> getSortedList(ArrayList<T> packageList) {

    ArrayList<T> normalList = new ArrayList<T>();
    ArrayList<T> dnaList = new ArrayList<T>();
    ArrayList<T> localList = new ArrayList<T>();
    T setting = null;
    // Sorts the caller's list in place by toString, so each group below keeps alphabetical order.
    Collections.sort(packageList, new Comparator<T>() {

      public int compare(T lhs, T rhs) {
        return lhs.toString().compareTo(rhs.toString());

      }

    });

    // Example: sorted [com.android.providers.settings, com.htc.calendar,
    // com.htc.htccontacts.frisbee, com.htc.sdcardbackup] yields calendar, htccontacts.frisbee,
    // sdcardbackup, and then the settings provider last.
    for (T e : packageList) {
      String pkg = e.toString();
      if (pkg.equals("com.android.providers.settings")) {
        setting = e;
        continue;
      }
      if (sDNASupportMaps.contains(pkg)) {
        dnaList.add(e);
        continue;
      }
      if( sGoogleBackupAgentMaps.contains(pkg) ){
        normalList.add(e);
        continue;
      }
      if( sLocalAgentMaps.contains(pkg)){
         localList.add( e );
         continue;
      }
      normalList.add(e);
    }

    normalList.addAll(dnaList);
    normalList.addAll(localList);
    if (setting != null) {
      normalList.add(setting);
    }

    return normalList;
  }

  /**
   * if there is any exception or failure, then we will stop wireless backup not care. here we just
   * pass our data to backup service. then wait for backup service callback.
   */
  public boolean startBackup(ArrayList<String> packageList) {

    // A null or empty list counts as success, and no backup or callback happens.
    if (packageList == null || packageList.size() == 0) {
      return true;
    }

    mBackupLength = packageList.size();
    // The counters are reset under the same lock the callbacks take, so results from an earlier
    // run don't mix in.
    synchronized (mUriMaps) {
      mUriMaps.clear();
      mFailCount = 0;
    }

    LogUtil.d(TAG, "startBackup ", mBackupLength);
    IBackupCallback callback = new IBackupCallback.Stub() {

      // Called by the backup service for each package; a null uri counts as a failure.
      public void onCompleted(String uri, String packageName) throws RemoteException {

        synchronized (mUriMaps) {
          if (uri != null) {
            mUriMaps.put(packageName, uri);
          } else {
            ++mFailCount;
          }

          // For these three packages, the file count and size are read from a local file named
          // after the package and sent to the peer before the completion check.
          if ("com.htc.musicbackup".equals(packageName)) {
            sendFileLength(packageName);
          }else if( "com.htc.sdcardbackup".equals(packageName)){
            sendFileLength(packageName);
          }
          else if( "com.htc.backupapplications".equals(packageName)){
            sendFileLength(packageName);
          }
          // Example: with 5 packages, 4 URIs and 1 failure, the callback that brings the total to
          // 5 posts the ready step.
          if (mUriMaps.size() + mFailCount == mBackupLength) {
            // all the callbacks from backup service have been got.
            mHandler.post(new Runnable() {

              public void run() {
                // A cancel that arrives between the last callback and this run skips the ready
                // message.
                if (mFrisbeeService.isCanceled()) {
                  return;
                }
                FileServerModule fileModule = mFrisbeeService.getModule(FileServerModule.class);
                // File access is prepared before the ready message goes out.
                fileModule.setAccessList();

                RpcModule rpcModule = mFrisbeeService.getModule(RpcModule.class);
                boolean success = false;
                int retry = 0;

                try {
                  // Makes at most three attempts: retry is 0, then 1, then 2 when tested, so the
                  // loop exits after the third failure and sleeps 100 ms after each failed
                  // attempt.
                  do {
                    success = rpcModule.sendBackupDataReady();
                    if (success) {
                      break;
                    }
                    SystemClock.sleep(100);
                  } while (retry++ < 2);
                } catch (NoConnectionException e) {
                  LogUtil.w(TAG, e.getMessage(), e);
                } catch (Exception e) {
                  LogUtil.w(TAG, e.getMessage(), e);
                }
                if (!success) {
                  // call rpc timeout or not connected
                  mFrisbeeService.handleError(BackupRestoreService.ErrorState.RPC_FAIL);
                }

              }
            });
          }
        }

      }

    };
    mService.backup(packageList, callback);
    return true;
  }

  /**
   * Opens the file named after the package in app-private storage and parses it as backup data. It
   * takes a file count from the file segment entry and a total byte count from size_data, and any
   * failure is logged with nothing sent.
   */
  private void sendFileLength(String packageName) {
    int length = 0;
    FileInputStream fis = null;
    long totalSize = 0;
    try {
      fis = mContext.openFileInput(packageName);
      BackupDataInput input = BackupDataWrapper.createBackupDataInput(fis.getFD());
      while (input.readNextHeader()) {
        String key = input.getKey();
        int size = input.getDataSize();
        if ("file_segment_new".equals(key) && size > 0) {
          byte[] buffer = new byte[size];
          input.readEntityData(buffer, 0, size);
          String fileList = new String(buffer);
          String[] allFiles = TextUtils.split(fileList, "\n");
          // Each file takes three lines in this format, so 9 lines give a length of 3.
          length = allFiles.length / 3;
        } else if ("file_segment".equals(key) && size > 0) {
          byte[] buffer = new byte[size];
          input.readEntityData(buffer, 0, size);
          String fileList = new String(buffer);
          String[] allFiles = TextUtils.split(fileList, "\n");
          // This format uses two lines per file, so 8 lines give a length of 4.
          length = allFiles.length / 2;
        } else if ("size_data".equals(key)) {
          byte[] buffer = new byte[size];
          input.readEntityData(buffer, 0, size);
          String fileSize = new String(buffer);
          // Parsed as a decimal long; a malformed value throws and the send is skipped.
          totalSize = Long.parseLong(fileSize);
        } else {
          // Other entries must be skipped so that the next header can be read.
          input.skipEntityData();
        }
      }

      RpcModule module = mFrisbeeService.getModule(RpcModule.class);

      // With the new display, the count and total size go out in a generic exchange map; otherwise
      // only the count is sent.
      if (DNAProvider.IS_NEW_DISPLAY) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", String.valueOf(Constants.EA_SEND_MEDIA_SIZE));
        data.put("package_name", packageName);// music, sdcard or applications
        data.put("length", String.valueOf(length));// file count
        data.put("total_size", String.valueOf(totalSize));// file
                                                          // size
        module.exchangeData(data);
      } else {
        module.setFileLength(packageName, length);
      }
    } catch (Exception e) {
      LogUtil.e(TAG, e.getMessage(), e);
    } finally {
      // Closes the stream on every path, including after an exception.
      EasyUtil.close(fis);
    }
  }
}
