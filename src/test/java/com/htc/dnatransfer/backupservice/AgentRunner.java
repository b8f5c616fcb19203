/*
 * Test helper that runs one IBackupRestoreAgent through a full backup in Robolectric and decodes
 * what it wrote. entities attaches the agent to the test application and calls onCreate. It then
 * gives onBackup a BackupDataOutput over a file named after the agent's package in the files
 * directory, plus a new-state descriptor, calls onDestroy, and reads that file back header by
 * header. backup and text reshape the result for assertions.
 */
package com.htc.dnatransfer.backupservice;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.htc.dnatransfer.legacy.wrapper.BackupDataWrapper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs an agent the way BackupService does (attach, onCreate, onBackup into a BackupDataOutput made
 * by BackupDataWrapper over the package's file, onDestroy) and returns what it wrote, read back from that file
 * through a BackupDataInput, key by key.
 */
public final class AgentRunner {
    /**
     * No instances; all helpers are static.
     */
    private AgentRunner() {
    }

    /** The entities by key (for agents whose keys are unique). */
    public static Map<String, byte[]> backup(IBackupRestoreAgent agent) throws Exception {
        // A LinkedHashMap keeps keys in write order, so tests can assert that order. A repeated
        // key keeps its first position but takes the later data.
        Map<String, byte[]> entities = new LinkedHashMap<>();
        for (BackupDataEntity entity : entities(agent)) {
            entities.put(entity.key(), entity.data());
        }
        return entities;
    }

    public static List<BackupDataEntity> entities(IBackupRestoreAgent agent) throws Exception {
        // The agent is attached before onCreate, as BackupService does.
        agent.attach(RuntimeEnvironment.getApplication());
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // The new-state file is separate from the data file and is opened truncated, so each run
        // starts with empty state.
        File stateFile = new File(dir, agent.getAgentPackageName() + ".new");
        agent.onCreate();
        // The data file is truncated by FileOutputStream on every run, so entities from an earlier
        // test do not leak in.
        File file = new File(dir, agent.getAgentPackageName());
        try (FileOutputStream out = new FileOutputStream(file);
                ParcelFileDescriptor newState = ParcelFileDescriptor.open(stateFile, ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
            BackupDataOutput data = BackupDataWrapper.createBackupDataOutput(out.getFD());
            // No old state is given (null), so the agent sees this as a first, full backup.
            agent.onBackup(null, data, newState);
            // onDestroy runs before the streams close, matching the service, which tears the agent
            // down before using the output.
            agent.onDestroy();
        }
        List<BackupDataEntity> entities = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(file)) {
            BackupDataInput input = BackupDataWrapper.createBackupDataInput(in.getFD());
            // Each header is followed by exactly getDataSize bytes, read whole into a fresh array
            // before the next header.
            while (input.readNextHeader()) {
                byte[] bytes = new byte[input.getDataSize()];
                input.readEntityData(bytes, 0, bytes.length);
                entities.add(BackupDataEntity.create(input.getKey(), bytes));
            }
        }
        return entities;
    }

    /**
     * Decodes entity data written as UTF-8 text; binary entities should be read with
     * DataInputStream instead.
     */
    public static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
