/*
 * Builds the framework's BackupDataOutput and BackupDataInput over a file descriptor by
 * reflection, because their FileDescriptor constructors cannot be called directly from app code.
 * Callers must handle the generic Exception: a missing constructor, or a failure inside one,
 * reaches them unchanged.
 */
package com.htc.dnatransfer.legacy.wrapper;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;

import java.io.FileDescriptor;

/** Reaches the framework's hidden BackupDataOutput/BackupDataInput constructors. */
public class BackupDataWrapper {

    /**
     * getConstructor finds only public constructors; on a platform without this one it throws
     * NoSuchMethodException.
     */
    public static BackupDataOutput createBackupDataOutput(FileDescriptor fd) throws Exception {
        return BackupDataOutput.class.getConstructor(FileDescriptor.class).newInstance(fd);
    }

    /**
     * Reads the entity stream that a BackupDataOutput wrote; the descriptor must point at the
     * start of that data.
     */
    public static BackupDataInput createBackupDataInput(FileDescriptor fd) throws Exception {
        return BackupDataInput.class.getConstructor(FileDescriptor.class).newInstance(fd);
    }
}
