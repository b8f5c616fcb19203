package com.htc.dnatransfer.backupservice;

/**
 * This interface is used by who can report a progress
 */
public interface IProgressCallback {
	/**
	 * BackupService's implementation turns i and total into a percentage, giving 100 when total is
	 * 0.
	 */
	void updateProgress(int i,int total);
	void updateFileProgress(int i,int total,int ratio);
	void updateFileProgressBySize(long i,long total,int ratio);
}
