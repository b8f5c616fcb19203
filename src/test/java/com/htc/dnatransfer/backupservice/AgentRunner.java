package com.htc.dnatransfer.backupservice;

import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.htc.dnatransfer.legacy.wrapper.BackupDataWrapper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.ShadowBackupDataOutput;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs an agent the way BackupService does (attach, onCreate, onBackup into a BackupDataOutput made
 * by BackupDataWrapper over the package's file, onDestroy) and returns what it wrote, key by key.
 */
public final class AgentRunner {
    private AgentRunner() {
    }

    /** The entities by key (for agents whose keys are unique). */
    public static Map<String, byte[]> backup(IBackupRestoreAgent agent) throws Exception {
        Map<String, byte[]> entities = new LinkedHashMap<>();
        for (BackupDataEntity entity : entities(agent)) {
            entities.put(entity.key(), entity.data());
        }
        return entities;
    }

    public static List<BackupDataEntity> entities(IBackupRestoreAgent agent) throws Exception {
        agent.attach(RuntimeEnvironment.getApplication());
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File stateFile = new File(dir, agent.getAgentPackageName() + ".new");
        agent.onCreate();
        try (FileOutputStream out = new FileOutputStream(new File(dir, agent.getAgentPackageName()));
                ParcelFileDescriptor newState = ParcelFileDescriptor.open(stateFile, ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
            BackupDataOutput data = BackupDataWrapper.createBackupDataOutput(out.getFD());
            agent.onBackup(null, data, newState);
            agent.onDestroy();
            return ((ShadowBackupDataOutput) Shadow.extract(data)).getEntities();
        }
    }

    public static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
