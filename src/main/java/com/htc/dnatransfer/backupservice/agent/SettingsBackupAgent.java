/*
 * Reads whole settings tables through the settings provider and writes one entity per row.
 * onBackup fixes the table order, and backupTable is shared, so SettingsBackupAgent17 can add
 * another table with the same key scheme.
 */
package com.htc.dnatransfer.backupservice.agent;

import android.app.backup.BackupDataOutput;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import com.htc.dnatransfer.backupservice.HtcBackupAgent;
import com.htc.dnatransfer.legacy.R;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.IOException;

/**
 * The device settings entry (API 16 and below): every Settings.System and Settings.Secure value
 * as one entity each, keyed "table/name".
 */
public class SettingsBackupAgent extends HtcBackupAgent {
    private static final String TAG = SettingsBackupAgent.class.getSimpleName();

    @Override
    public String getAgentPackageName() {
        return "com.android.providers.settings";
    }

    @Override
    public int getAgentStringRes() {
        return R.string.agent_name_settings;
    }

    @Override
    public int getAgentType() {
        return AGENT_UI_NORMAL;
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException {
        LogUtil.d(TAG, "onBackup");
        // System rows always come before secure rows; the API 17 subclass appends global rows
        // after both.
        backupTable(data, "system", Settings.System.CONTENT_URI);
        backupTable(data, "secure", Settings.Secure.CONTENT_URI);
    }

    /**
     * Writes each name/value row of the table; rows without a value are left out.
     */
    protected void backupTable(BackupDataOutput data, String table, Uri uri) throws IOException {
        // Only NAME and VALUE are requested, so they sit at indexes 0 and 1.
        Cursor cursor = getContentResolver().query(uri, new String[] { Settings.NameValueTable.NAME,
                Settings.NameValueTable.VALUE }, null, null, null);
        // A table the provider does not return is skipped without failing the backup; the other
        // tables are still written.
        if (cursor == null) {
            LogUtil.w(TAG, "no settings from ", uri);
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String value = cursor.getString(1);
                // An empty value is not null, so it is still written as a zero-length entity.
                if (name == null || value == null) {
                    continue;
                }
                byte[] bytes = value.getBytes();
                // The table prefix keeps equal names in different tables apart: table "secure" and
                // name "x" give the key "secure/x".
                data.writeEntityHeader(table + "/" + name, bytes.length);
                data.writeEntityData(bytes, bytes.length);
            }
        } finally {
            cursor.close();
        }
    }
}
