package com.htc.dnatransfer.backupservice;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.htc.dnatransfer.backupservice.provider.DNAProvider;
import com.htc.dnatransfer.backupservice.provider.LocalDBHelper;
import com.htc.dnatransfer.legacy.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * This can be used as a replacement for {@link BackupAgent}.
 */
public abstract class HtcBackupAgent extends BackupAgent implements IBackupRestoreAgent {

	public static final int AGENT_UI_NORMAL = 0;
	public static final int AGENT_UI_PROGRESS = 1;
	private IProgressCallback mCallback;
	private boolean mIsCanceled = false;

	/**
	 * Returns a fixed resource id, the same for every subclass that does not override it.
	 */
	public int getAgentIconRes() {
		return R.drawable.ic_agent_default;
	}
	public int getAgentStringRes() {
		return R.string.agent_name_default;
	}
	
	/**
	 * Attaches only once, because a ContextWrapper base context cannot be replaced; later calls
	 * are ignored.
	 */
	public void attach(Context context) {
		if ( getBaseContext() == null )
			attachBaseContext(context);
	}
		
	@Override
	public int getAgentType() {
		return AGENT_UI_PROGRESS;
	}
	
	public boolean isMergeToSetting() {
		return false;
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		
	}
	
	/**
	 * Sets the listener for progress changes
	 * @param listener The listener to update file progress and total progress
	 */
	public void setCallback(IProgressCallback listener) {
		mCallback = listener;
	}
	
	/**
	 * Updates total progress with specified index and total
	 * @param i The current number of total
	 * @param total The total number of total
	 */
	protected void updateProgress(int i, int total) {
		// Progress reported before setCallback, or without one, is dropped.
		if (mCallback != null)
			mCallback.updateProgress(i, total);
	}
	
	/**
	 * Passes the caller's percentage through unchanged instead of computing it.
	 */
	protected void updateProgress(int i, int total, int percentage) {
		if (mCallback != null)
			mCallback.updateFileProgress(i, total, percentage);
	}
	
	protected void updateProgressBySize(long i, long total) {
		// Computed in long before narrowing. Example: 512 of 2048 gives 25. An empty total counts
		// as finished.
		int percentage = total == 0 ? 100 : (int) (i * 100 / total);
		if (mCallback != null)
			mCallback.updateFileProgressBySize(i,total, percentage);
	}
	
	/**
	 * @return the estimated size of the agent's backup data
	 */
	public long getEstimateSize() {
		return 0;
	}

	protected void setAccessList(ArrayList<String> list) {
		setAccessList(list, false);
	}

	protected void setAccessList(ArrayList<String> list, boolean isFolder) {
		// A null list records nothing. Entries are stored under this agent's package name.
		if (list != null) {
			LocalDBHelper helper = new LocalDBHelper(getBaseContext());
			helper.bulkInsertAccessFile(getPackageName(), list, isFolder);
		}
	}

	@Override
	public boolean needExternalStorage() {
		return false;
	}

	/**
	 * Set by BackupService.onCancel while this agent's backup is running.
	 */
	public void setIsCanceled(boolean isCanceled) {
		mIsCanceled = isCanceled;
	}

	protected boolean isCanceled() {
		return mIsCanceled;
	}

	protected String getRemoteSenseVersion() {
		return DNAProvider.REMOTE_SENSE_VERSION;
	}
}
