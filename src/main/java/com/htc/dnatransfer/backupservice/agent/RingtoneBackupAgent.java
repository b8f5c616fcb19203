/*
 * Writes the three default sound settings, keyed by the setting names themselves, and flags itself
 * through isMergeToSetting as part of the settings entry.
 */
package com.htc.dnatransfer.backupservice.agent;

import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import com.htc.dnatransfer.backupservice.HtcBackupAgent;
import com.htc.dnatransfer.legacy.R;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.IOException;

/**
 * Sent along with the settings: the default ringtone, notification and alarm sounds, each as its
 * sound URI under the setting's name. Sounds that are not set are left out.
 */
public class RingtoneBackupAgent extends HtcBackupAgent {
    private static final String TAG = RingtoneBackupAgent.class.getSimpleName();
    /**
     * Entities are written in this order; each key is the Settings.System name string.
     */
    private static final String[] SOUNDS = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
            Settings.System.ALARM_ALERT };

    @Override
    public String getAgentPackageName() {
        return "com.htc.sdm";
    }

    @Override
    public int getAgentStringRes() {
        return R.string.agent_name_sdm;
    }

    @Override
    public int getAgentType() {
        return AGENT_UI_NORMAL;
    }

    @Override
    public boolean isMergeToSetting() {
        return true;
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException {
        for (String sound : SOUNDS) {
            // Null when the setting is absent. An empty string is not null, so it is still written
            // as a zero-length entity.
            String uri = Settings.System.getString(getContentResolver(), sound);
            LogUtil.d(TAG, sound, "=", uri);
            if (uri != null) {
                // The header length is the byte count of the URI text, so header and data always
                // agree.
                byte[] bytes = uri.getBytes();
                data.writeEntityHeader(sound, bytes.length);
                data.writeEntityData(bytes, bytes.length);
            }
        }
    }
}
