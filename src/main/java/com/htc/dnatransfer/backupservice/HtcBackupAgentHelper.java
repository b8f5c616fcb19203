package com.htc.dnatransfer.backupservice;

import android.app.backup.BackupAgentHelper;
import android.content.Context;

import com.htc.dnatransfer.legacy.R;

/**
 * Counterpart of HtcBackupAgent for BackupAgentHelper subclasses. It offers only count-based
 * progress, with no percentage or size variants.
 */
public abstract class HtcBackupAgentHelper extends BackupAgentHelper implements IBackupRestoreAgent {
	private IProgressCallback mCallback;
	private boolean mIsCanceled = false;
	
	public int getAgentStringRes() {
		return R.string.agent_name_default;
	}
	
	@Override
	public void attach(Context context) {
		// Attaches only once; later calls keep the first context.
		if ( getBaseContext() == null )
			attachBaseContext(context);
	}
		
	@Override
	public int getAgentType() {
		return HtcBackupAgent.AGENT_UI_PROGRESS;
	}
	
	@Override
	public boolean isMergeToSetting() {
		return false;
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
		// Progress reported before setCallback is dropped.
		if (mCallback != null)
			mCallback.updateProgress(i, total);
	}

	public void setIsCanceled(boolean isCanceled) {
		mIsCanceled = isCanceled;
	}

	protected boolean isCanceled() {
		return mIsCanceled;
	}
	
	public boolean needExternalStorage() {
		return false;
	}
	
	/**
	 * @return the estimated size of the agent's backup data
	 */
	public long getEstimateSize() {
		return 0;
	}
}
