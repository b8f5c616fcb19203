/*
 * Runs backup agents one package at a time on worker threads and reports each result to a callback
 * kept per package. A caller gets the service through LocalBinder, lists packages with
 * getAvailablePackages, then calls backup, which queues the packages and posts MSG_BACKUP_ALL to a
 * handler on its own HandlerThread. Each handler turn takes one package, and runBackup starts a
 * BackupTask thread and arms a timeout message. Completion or timeout, whichever takes mQueueLock
 * first, reports to the callback and posts the next MSG_BACKUP_ALL. onCancel stops the chain, and
 * onDestroy deletes each requested package's data file and quits the thread.
 */
package com.htc.dnatransfer.backupservice;

import android.app.Service;
import android.app.backup.BackupDataOutput;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.RemoteException;
import android.util.SparseArray;

import com.htc.dnatransfer.backupservice.agent.ApplicationBackupAgent;
import com.htc.dnatransfer.backupservice.agent.AutoSettingsBackupAgent;
import com.htc.dnatransfer.backupservice.agent.BrowserBackupAgent;
import com.htc.dnatransfer.backupservice.agent.DocumentBackupAgent;
import com.htc.dnatransfer.backupservice.agent.MusicBackupAgent;
import com.htc.dnatransfer.backupservice.agent.PackageManagerBackupAgent;
import com.htc.dnatransfer.backupservice.agent.PeopleBackupAgent;
import com.htc.dnatransfer.backupservice.agent.PhotoVideoBackupAgent;
import com.htc.dnatransfer.backupservice.agent.RingtoneBackupAgent;
import com.htc.dnatransfer.backupservice.agent.WallpaperBackupAgent;
import com.htc.dnatransfer.backupservice.agent.calendar.CalendarBackupAgent;
import com.htc.dnatransfer.backupservice.agent.message.MessageBackupAgent;
import com.htc.dnatransfer.backupservice.aidl.IBackupCallback;
import com.htc.dnatransfer.backupservice.provider.FileProvider;
import com.htc.dnatransfer.backupservice.provider.LocalDBHelper;
import com.htc.dnatransfer.legacy.utils.EasyUtil;
import com.htc.dnatransfer.legacy.utils.LogUtil;
import com.htc.dnatransfer.legacy.wrapper.BackupDataWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BackupService extends Service {
	private static final String TAG = BackupService.class.getSimpleName();
	private LocalDBHelper mHelper;
	private int mCallerPid;
	private File mDataDir;
	private HashMap<String, IBackupRestoreAgent> mAvailableAgents = new HashMap<String, IBackupRestoreAgent>();
	/**
	 * The keys also name the data files that MSG_FINALIZE deletes.
	 */
	private HashMap<String, IBackupCallback> mCallbackMaps = new HashMap<String, IBackupCallback>();
	private Object mQueueLock = new Object();
	/**
	 * Tasks by token; an entry is removed when its task completes or times out.
	 */
	final SparseArray<BackupTask> mCurrentOperations = new SparseArray<BackupTask>();
	/**
	 * Token of the most recently started task, which is the one onCancel forwards to.
	 */
	private Integer mCurrentTaskId = -1;
	private BackupHandler mBackupHandler;
	private LinkedList<String> mBackupList = new LinkedList<String>();
	/**
	 * incrementAndGet from 1, so the first token is 2.
	 */
	private AtomicInteger mAtomicCount = new AtomicInteger(1);
	/**
	 * Only onCancel writes this and nothing here clears it, so after a cancel no further task is
	 * started.
	 */
	private AtomicBoolean mIsCanceled = new AtomicBoolean(false);
	/**
	 * When true, every completion or timeout posts MSG_BACKUP_ALL to start the next queued
	 * package.
	 */
	private boolean mIsBackupAll = false;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mDataDir = getFilesDir();
		HandlerThread ht = new HandlerThread("backupHt");
		ht.start();
		// The handler thread only dequeues packages and handles timeouts; agents themselves run on
		// BackupTask threads.
		mBackupHandler = new BackupHandler(ht.getLooper());
		mHelper = new LocalDBHelper(this);

		initialBackupAgentList();
	}

	@Override
	public void onDestroy() {
		// The message is queued behind any already due; its handler quits the looper, which drops
		// the timeouts still pending.
		mBackupHandler.sendEmptyMessage(MSG_FINALIZE);
		super.onDestroy();
	}

	private void runBackup(final String packageName) {
		synchronized (mQueueLock) {
			mCurrentTaskId = generateToken();
			ContentValues values = new ContentValues();
			values.put("token", mCurrentTaskId);
			values.put("packageName", packageName);
			getContentResolver().insert(FileProvider.CONTENT_URI, values);
			BackupTask task = new BackupTask(0, packageName, mCurrentTaskId);
			mCurrentOperations.put(mCurrentTaskId, task);
			// When canceled, the task is registered but neither started nor timed, so no callback
			// fires for it.
			if (!isCanceled()) {
				mBackupHandler.sendMessageDelayed(mBackupHandler.obtainMessage(MSG_TIMEOUT, mCurrentTaskId), TIMEOUT_BACKUP);
				task.start();
			}
		}
	}

	/**
	 * state is 0 while running, 1 once completed and -1 once timed out; it is volatile because the
	 * handler thread reads it.
	 */
	class BackupTask extends Thread {
		public volatile int state;
		public String packageName;
		public int token;

		BackupTask(int initialState, String currentPackage, int genToken) {
			state = initialState;
			packageName = currentPackage;
			token = genToken;
		}

		@Override
		public void run() {
			invokeAgentForBackup(packageName);
		}

		private boolean invokeAgentForBackup(String packageName) {
			boolean backupSuccessful = false;

			// A package with no agent skips straight to the completion step below and is reported
			// as failed.
			if (mAvailableAgents.containsKey(packageName) || packageName.equals("at_pm_at")) {
				LogUtil.v(TAG, "performBackup pkg=", packageName);
				IBackupRestoreAgent agent = null;
				if (packageName.equals("at_pm_at")) {
					agent = mAvailableAgents.get("@pm@");
				} else {
					agent = mAvailableAgents.get(packageName);
				}
				FileOutputStream backupData = null;
				ParcelFileDescriptor newState = null;
				try {
					agent.onCreate();
					// Progress agents get a listener that stores progress in mHelper under the
					// requested package name.
					if (agent.getAgentType() == HtcBackupAgent.AGENT_UI_PROGRESS) {
						IProgressCallback listener = new IProgressCallback() {

							@Override
							public void updateProgress(int index, int size) {
								// Example: index 3 of size 12 gives 25; a size of 0 counts as
								// finished, 100.
								int percentage = 100;
								if (size != 0) {
									percentage = index * 100 / size;
								}
								updateFileProgress(index, size, percentage);
							}

							@Override
							public void updateFileProgress(int index, int size, int percentage) {
								try {
									mHelper.updateFileProgress(packageName, index, size, percentage);
								} catch (Exception e) {
									LogUtil.w(TAG, e.getMessage(), e);
								}

							}

							@Override
							public void updateFileProgressBySize(long index, long size, int percentage) {
							}
						};
						agent.setCallback(listener);
					}

					// Data goes to <filesDir>/<package> and agent state to <package>.new; both are
					// truncated on each run.
					File bakDataFile = new File(mDataDir, packageName);
					File newStateFile = new File(mDataDir, packageName + ".new");

					backupData = new FileOutputStream(bakDataFile);
					newState = ParcelFileDescriptor.open(newStateFile, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
					BackupDataOutput dataOutput = BackupDataWrapper.createBackupDataOutput(backupData.getFD());
					// No old state is passed, so the agent gets no record of an earlier backup.
					agent.onBackup(null, dataOutput, newState);
					// Set only after onBackup returns; any throwable leaves it false and also
					// skips agent.onDestroy.
					backupSuccessful = true;
					agent.onDestroy();
				} catch (Throwable e) {
					LogUtil.e(TAG, e.getMessage(), e);
				} finally {
					EasyUtil.close(backupData);
					if (newState != null) {
						try {
							newState.close();
						} catch (Exception close) {
							LogUtil.w(TAG, close.getMessage(), close);
						}
					}
				}
			}

			// The lock and the state check make exactly one of this path and handleTimeout report
			// the task: a timeout sets -1 first, or completion sets 1 so the timeout handler skips
			// it.
			synchronized (mQueueLock) {
				if (state == -1) {
					// the task has already timed out, so report failure
					backupSuccessful = false;
				} else {
					state = 1;
					opCompleted(backupSuccessful);
				}
			}
			return backupSuccessful;
		}

		private void opCompleted(boolean backupSuccessful) {
			LogUtil.v(TAG, "opCompleted=", backupSuccessful, ",pkg=", packageName, " token=", token);
			// Cancels this task's pending timeout.
			mBackupHandler.removeMessages(MSG_TIMEOUT, token);
			String uri = null;
			if (backupSuccessful) {
				if (mCallerPid == Process.myPid()) {
					uri = "file://" + mDataDir + "/" + packageName;
				} else {
					StringBuilder contentUri = new StringBuilder();
					contentUri.append("content://");
					contentUri.append("com.htc.backupservice");
					contentUri.append("/file/");
					contentUri.append(token);
					uri = contentUri.toString();
				}
			}
			LogUtil.d(TAG, "file path=", uri);
			try {
				IBackupCallback callback = mCallbackMaps.get(packageName);
				if (callback != null) {
					callback.onCompleted(uri, packageName);
				}
			} catch (RemoteException e) {
				LogUtil.e(TAG, e.getMessage(), e);
			}
			// Removing the task before posting MSG_BACKUP_ALL keeps mCurrentOperations to the
			// running task.
			mCurrentOperations.remove(token);

			if (mIsBackupAll) {
				mBackupHandler.sendEmptyMessage(MSG_BACKUP_ALL);
			}
		}

		/**
		 * Called on the handler thread under mQueueLock. The agent thread keeps running, and its
		 * later result is dropped by the state check in invokeAgentForBackup.
		 */
		public void handleTimeout() {
			LogUtil.v(TAG, "handleTimeout with pkg=", packageName);
			state = -1;

			IBackupCallback callback = mCallbackMaps.get(packageName);
			if (callback != null) {
				try {
					callback.onCompleted(null, packageName);
				} catch (RemoteException e) {
					LogUtil.e(TAG, e.getMessage(), e);
				}
			}

			mCurrentOperations.remove(token);

			// As in opCompleted, backup-all mode goes on with the next package.
			if (mIsBackupAll) {
				mBackupHandler.sendEmptyMessage(MSG_BACKUP_ALL);
			}
		}

	}

	private static final int MSG_COMPLETED = 0;
	private static final int MSG_FINALIZE = 1;
	private static final int MSG_TIMEOUT = 2;
	private static final int MSG_BACKUP_ALL = 3;
	/**
	 * How long one agent may run before its package is reported as failed.
	 */
	private static final long TIMEOUT_BACKUP = 10 * 60 * 1000;

	/**
	 * Runs on the "backupHt" thread, so queue handling and timeouts are processed one message at a
	 * time.
	 */
	private class BackupHandler extends Handler {

		public BackupHandler(Looper backupHt) {
			super(backupHt);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_COMPLETED: {
				String packageName = (String) msg.obj;
				runBackup(packageName);
				break;
			}
			case MSG_FINALIZE: {
				// Deletes <filesDir>/<package> for each package that was requested.
				Iterator<String> itor = mCallbackMaps.keySet().iterator();
				while (itor.hasNext()) {
					String key = itor.next();
					File file = new File(mDataDir, key);
					file.delete();
				}
				mCurrentOperations.clear();
				mCallbackMaps.clear();
				mAvailableAgents.clear();
				BackupService.this.getContentResolver().delete(FileProvider.CONTENT_URI, null, null);
				this.getLooper().quit();
				break;
			}
			case MSG_TIMEOUT: {
				handleTimeout((Integer) msg.obj);
				break;
			}
			case MSG_BACKUP_ALL: {
				// A cancel ends the chain here, because no further runBackup posts another
				// MSG_BACKUP_ALL.
				if (isCanceled()) {
					LogUtil.d(TAG, "already canceled. skip");
					break;
				}
				// An empty queue ends the chain; a later backup call posts MSG_BACKUP_ALL to
				// restart it.
				if (!mBackupList.isEmpty()) {
					String packageName = mBackupList.removeFirst();
					runBackup(packageName);
				}
				break;
			}
			default:
			}
		}

		private void handleTimeout(int token) {
			synchronized (mQueueLock) {
				BackupTask task = mCurrentOperations.get(token);
				// Tokens already completed or removed are ignored, so a late timeout has no
				// effect.
				if (task != null && task.state != 1) {
					task.handleTimeout();
				}

			}
		}
	}

	private void initialBackupAgentList() {
		LogUtil.d(TAG, "initialBackupAgentList");
		IBackupRestoreAgent agent = new CalendarBackupAgent();
		mAvailableAgents.put(agent.getAgentPackageName(), agent);
		agent = new BrowserBackupAgent();
		mAvailableAgents.put(agent.getAgentPackageName(), agent);
		agent = new PeopleBackupAgent();
		mAvailableAgents.put(agent.getAgentPackageName(), agent);
		agent = new MessageBackupAgent();
		mAvailableAgents.put(agent.getAgentPackageName(), agent);
		agent = AutoSettingsBackupAgent.getSettingsBackupAgent();
		mAvailableAgents.put(agent.getAgentPackageName(), agent);
		agent = new MusicBackupAgent();
		mAvailableAgents.put(agent.getAgentPackageName(), agent);
		agent = new ApplicationBackupAgent();
		mAvailableAgents.put(agent.getAgentPackageName(), agent);
		agent = new PhotoVideoBackupAgent();
		mAvailableAgents.put(agent.getAgentPackageName(), agent);
		agent = new WallpaperBackupAgent();
		mAvailableAgents.put(agent.getAgentPackageName(), agent);
		agent = new RingtoneBackupAgent();
		mAvailableAgents.put(agent.getAgentPackageName(), agent);
		agent = new DocumentBackupAgent();
		mAvailableAgents.put(agent.getAgentPackageName(), agent);
		// Added last and handed the map's key set, which is a view backed by the map, so it also
		// covers entries added later, its own included.
		agent = new PackageManagerBackupAgent(mAvailableAgents.keySet());
		mAvailableAgents.put(agent.getAgentPackageName(), agent);

		// Every agent gets this service as its context before any onCreate or onBackup.
		for (IBackupRestoreAgent brAgent : mAvailableAgents.values()) {
			brAgent.attach(this);
		}
	}

	public IBackupRestoreAgent getAgent(String packageName) {
		return mAvailableAgents.get(packageName);
	}

	/**
	 * Throws NotFoundException for a package with no agent; getAgentTypeByPackage below does the
	 * same.
	 */
	public int getStringResByPackage(String packageName) {
		if (!mAvailableAgents.containsKey(packageName)) {
			throw new Resources.NotFoundException("agent not found.");
		}
		return mAvailableAgents.get(packageName).getAgentStringRes();
	}
	
	public int getAgentTypeByPackage(String packageName) {
		if (!mAvailableAgents.containsKey(packageName)) {
			throw new Resources.NotFoundException("agent not found");
		}
		return mAvailableAgents.get(packageName).getAgentType();
	}

	public String[] getAvailablePackages() {
		LogUtil.v(TAG, "getAvailblePackages()");
		mCallerPid = Binder.getCallingPid();

		ArrayList<String> packageList = new ArrayList<String>();
		packageList.add("@pm@");
		for (Map.Entry<String, IBackupRestoreAgent> entry : mAvailableAgents.entrySet()) {
			String pkgName = entry.getKey();
			IBackupRestoreAgent agent = entry.getValue();
			if (!pkgName.equals("@pm@") && !agent.isMergeToSetting()) {
				packageList.add(pkgName);
			}
		}

		return packageList.toArray(new String[packageList.size()]);
	}

	/**
	 * The callback is stored for each package, and the packages are appended, so a second call
	 * queues behind the first.
	 */
	public void backup(ArrayList<String> backupList, IBackupCallback callback) {
		mIsBackupAll = true;
		for (String packageName : backupList) {
			mCallbackMaps.put(packageName, callback);
		}
		mBackupList.addAll(backupList);
		mBackupHandler.sendEmptyMessage(MSG_BACKUP_ALL);
	}

	private boolean isCanceled() {
		return mIsCanceled.get();
	}

	/**
	 * Sets the flag that stops the chain, then tells the agent of the latest task to cancel;
	 * errors here are only logged.
	 */
	public void onCancel() {
		mIsCanceled.set(true);
		try {
			if (mCurrentOperations.size() > 0) {
				BackupTask task = mCurrentOperations.get(mCurrentTaskId);
				if (task != null) {
					// "at_pm_at" is served by the "@pm@" agent, as in invokeAgentForBackup.
					mAvailableAgents.get(task.packageName.equals("at_pm_at") ? "@pm@" : task.packageName).setIsCanceled(true);
				}
			}
		} catch (Exception e) {
			LogUtil.w(TAG, e.getMessage(), e);
		}
	}

	int generateToken() {
		return mAtomicCount.incrementAndGet();
	}

	private LocalBinder binder = new LocalBinder();

	/**
	 * For binding within this process, which hands the caller the service object directly.
	 */
	public class LocalBinder extends Binder {
		public BackupService getService() {
			return BackupService.this;
		}
	}
}
