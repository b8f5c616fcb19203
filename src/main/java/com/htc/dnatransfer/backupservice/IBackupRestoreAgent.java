/*
 * Contract through which BackupService drives each agent: attach, setCallback for progress agents,
 * onCreate, onBackup and onDestroy, with setIsCanceled on cancel.
 */
package com.htc.dnatransfer.backupservice;

import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public interface IBackupRestoreAgent {
	public String getAgentPackageName();
	
	public int getAgentStringRes();
	public int getAgentType();
	
	public boolean isMergeToSetting();
	public void attach(Context context);
	public void setCallback(IProgressCallback listener);
	public void setIsCanceled(boolean isCanceled);
	public void onCreate();
	public void onDestroy();
	/**
	 * BackupService always passes null for oldState.
	 */
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException;
	public long getEstimateSize();
	
	public boolean needExternalStorage();
}
