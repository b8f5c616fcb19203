/*
 * Adds the Settings.Global table to the parent's settings backup, under the same "table/name" key
 * scheme.
 */
package com.htc.dnatransfer.backupservice.agent;

import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.IOException;

/**
 * The device settings entry from API 17, where part of the settings moved to Settings.Global:
 * the System and Secure values, then the Global ones.
 */
public class SettingsBackupAgent17 extends SettingsBackupAgent {

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException {
        super.onBackup(oldState, data, newState);
        // Runs after super, so global keys follow all system and secure keys.
        backupTable(data, "global", Settings.Global.CONTENT_URI);
    }
}
