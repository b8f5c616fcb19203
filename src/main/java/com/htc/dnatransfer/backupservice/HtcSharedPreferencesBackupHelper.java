/*
 * Fills SharedPreferences files from subclass data just before backup, lets the platform
 * SharedPreferencesBackupHelper back them up, then deletes them. The same names drive the platform
 * helper and both loops in performBackup. A subclass only supplies writeData, which is called once
 * per name with an editor for that file.
 */
package com.htc.dnatransfer.backupservice;

import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.File;

public abstract class HtcSharedPreferencesBackupHelper extends SharedPreferencesBackupHelper {
    private String[] mPrefs;
    private Context mContext;
    private static final String TAG = HtcSharedPreferencesBackupHelper.class.getSimpleName();

    /**
     * The name array goes both to super and to mPrefs, so the files written and deleted here are
     * exactly the ones the platform helper backs up.
     */
    public HtcSharedPreferencesBackupHelper(Context context, String... prefGroups) {
        super(context, prefGroups);
        mContext = context;
        mPrefs = prefGroups;
    }

    /**
     * Writes the data into each SharedPreferences file, hands the files to
     * super.performBackup(), then deletes those SharedPreferences files.
     */
    @Override
    public void performBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) {

        for (String pref : mPrefs) {
            LogUtil.d(TAG, "pref file=", pref);
            SharedPreferences.Editor prefsEditor = mContext.getSharedPreferences(pref, Context.MODE_PRIVATE)
                    .edit();
            writeData(pref, prefsEditor);
            // commit() writes synchronously, so each file is on disk before super.performBackup
            // reads it.
            prefsEditor.commit();
        }
        super.performBackup(oldState, data, newState);
        for (String pref : mPrefs) {
            deletePreference(pref);
        }
    }

    private void deletePreference(String prefFile) {
        File file = mContext.getSharedPrefsFile(prefFile);
        file.delete();
    }

    public abstract void writeData(String prefFile, SharedPreferences.Editor prefsEditor);
}
