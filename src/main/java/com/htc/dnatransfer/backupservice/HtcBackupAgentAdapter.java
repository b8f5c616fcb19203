/*
 * Wraps another HtcBackupAgent and forwards the agent calls to it, including the lifecycle,
 * backup, restore, progress and cancel calls. The adapter's own progress and cancel fields stay
 * unused, because setCallback and setIsCanceled reach the target.
 */
package com.htc.dnatransfer.backupservice;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class HtcBackupAgentAdapter extends HtcBackupAgent {
	
	/**
	 * Static, so each new adapter overwrites it and the value from the last one constructed is
	 * seen by all.
	 */
	public static String PACKAGE_NAME = "HtcBackupAgentAdapter";
	HtcBackupAgent mTarget;

	public HtcBackupAgentAdapter(HtcBackupAgent target, String packageName) {
		mTarget = target;
		PACKAGE_NAME = packageName;
	}
	
	public int getAgentIconRes() {
		return mTarget.getAgentIconRes();
	}
	
	public int getAgentStringRes() {
		return mTarget.getAgentStringRes();
	}
	
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		mTarget.onRestore(data, appVersionCode, newState);
	}
	
	public void attach(Context context) {
		mTarget.attach(context);
	}
		
	public int getAgentType() {
		return mTarget.getAgentType();
	}
	
	public boolean isMergeToSetting() {
		return mTarget.isMergeToSetting();
	}

	/**
	 * Forwarding puts the listener on the target, whose own updateProgress calls are the ones that
	 * report.
	 */
	public void setCallback(IProgressCallback listener) {
		mTarget.setCallback(listener);
	}
	
	public long getEstimateSize() {
		return mTarget.getEstimateSize();
	}

	public boolean needExternalStorage() {
		return mTarget.needExternalStorage();
	}

	public void setIsCanceled(boolean isCanceled) {
		mTarget.setIsCanceled(isCanceled);
	}

	@Override
	public String getAgentPackageName() {
		// Returns the target's name, not PACKAGE_NAME, so the adapter is registered under the
		// wrapped agent's key.
		return mTarget.getAgentPackageName();
	}

	@Override
	public void onCreate() {
		mTarget.onCreate();
	}

	@Override
	public void onDestroy() {
		mTarget.onDestroy();
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		mTarget.onBackup(oldState, data, newState);		
	}
}
