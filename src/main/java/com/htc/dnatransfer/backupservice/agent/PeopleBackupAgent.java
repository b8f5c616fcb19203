/*
 * Backs up contacts and the call log as vCard text entities. After both composers are initialized,
 * the two record counts are written as "PhoneContacts_0" and "PhoneCalls_0". Then each contact
 * entry and each call entry is written under a key carrying one shared running index, and progress
 * is reported as that index over the combined count. Cancellation is checked before each entry,
 * and exceptions are logged rather than rethrown.
 */
package com.htc.dnatransfer.backupservice.agent;

import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.android.vcard.VCardComposer;
import com.android.vcard.VCardConfig;
import com.htc.dnatransfer.backupservice.HtcBackupAgent;
import com.htc.dnatransfer.legacy.R;
import com.htc.dnatransfer.legacy.utils.LogUtil;
import com.htc.vcard.VCallComposer;

import java.io.IOException;

public class PeopleBackupAgent extends HtcBackupAgent {
    static final String TAG = PeopleBackupAgent.class.getSimpleName();

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException {
        LogUtil.d(TAG, "onBackup");
        try {

            int index = 0;
            int total_size = 0;
            int total_call_size = 0;
            // Leaves out contacts from Google accounts and rows marked deleted; contacts with no
            // account type are kept.
            String selection ="(account_type != 'com.google' OR account_type IS NULL)" + " AND "
                    + "deleted" + "=0";
            VCardComposer vCardComposer = new VCardComposer(this, VCardConfig.VCARD_TYPE_DEFAULT);
            try {
                vCardComposer.setUseRawContact(true);
            } catch (Throwable e) {
                LogUtil.w(TAG, e.getMessage(), e);
                // If raw-contact mode is unavailable, the filter is dropped and the composer
                // starts with no selection.
                selection = null;
            }
            if (!vCardComposer.init(selection, null)) {
                final String errorReason = vCardComposer.getErrorReason();
                LogUtil.d(TAG, "initialization of vCard composer failed: " + errorReason);
                // The "No error" reason stands for an empty result and lets the backup go on; any
                // other reason stops it before anything is written.
                if (!"No error".equals(errorReason)) return;
                else LogUtil.d(TAG, "NO_ERROR means the cursor count is 0");
            }

            VCallComposer vCallComposer = new VCallComposer(this, VCardConfig.VCARD_TYPE_DEFAULT);
            if (!vCallComposer.init(null, null)) {
                final String errorReason = vCallComposer.getErrorReason();
                LogUtil.d(TAG, "initialization of vCall composer failed: " + errorReason);
                if (!"No error".equals(errorReason)) {
                    // The contact composer is already initialized here, so it is terminated before
                    // returning.
                    vCardComposer.terminate();
                    return;
                } else {
                    LogUtil.d(TAG,
                            "NO_ERROR means the cursor of call log count is 0");
                }
            }

            total_size = vCardComposer.getCount();
            total_call_size = vCallComposer.getCount();
            int all_total= total_size + total_call_size;
            // With no contacts and no calls, no entity is written at all and progress is reported
            // as 0 of 0.
            if (all_total == 0){
                updateProgress(0,0);
                return;
            }
            // The counts are written as decimal text under index 0, before any entry.
            String aliasString = String.valueOf(total_size);
            byte[] size = aliasString.getBytes();
            data.writeEntityHeader("PhoneContacts" + "_" + index, size.length);
            LogUtil.d(TAG, "Number of backup contacts: " + aliasString);
            LogUtil.d(TAG, "writeEntityHeader, key: " + "PhoneContacts" + "_" + index);
            data.writeEntityData(size, size.length);

            String aliasCallString= String.valueOf(total_call_size);
            byte[] call_size = aliasCallString.getBytes();
            data.writeEntityHeader("PhoneCalls"+ "_" + index, call_size.length);
            LogUtil.d(TAG, "Number of backup callLogs: " + aliasCallString);
            LogUtil.d(TAG, "writeEntityHeader, key: " + "PhoneCalls"+"_"+ index);
            data.writeEntityData(call_size, call_size.length);

            // The index runs across both loops. With 3 contacts and 2 calls, the keys are
            // PhoneContacts_1 to 3, then PhoneCalls_4 and 5, and progress ends at 5 of 5.
            while (!vCardComposer.isAfterLast() && total_size != 0) {
                if (isCanceled()) {
                    LogUtil.d(TAG, "isCancel() return true, interrupt the backup process...");
                    break;
                }
                final String vCard = vCardComposer.createOneEntry();
                index++;
                byte[] buffer = vCard.getBytes();
                // An empty entry still uses up an index, so keys can have gaps and progress skips
                // that step.
                if (buffer.length > 0) {
                    data.writeEntityHeader("PhoneContacts" + "_" + index, buffer.length);
                    LogUtil.d(TAG, "writeEntityHeader, key: " + "PhoneContacts" + "_" + index);
                    data.writeEntityData(buffer, buffer.length);
                    updateProgress(index, all_total);
                }
            }
            // After a cancel, this loop's own check breaks at once, as long as isCanceled still
            // returns true.
            while (!vCallComposer.isAfterLast() && total_call_size != 0) {
                if (isCanceled()) {
                    LogUtil.d(TAG, "isCancel() return true, interrupt the backup process...");
                    break;
                }
                final String vCard = vCallComposer.createOneEntry();
                byte[] buffer = vCard.getBytes();
                index ++;
                if (buffer.length > 0) {
                    data.writeEntityHeader("PhoneCalls" + "_" + index, buffer.length);
                    LogUtil.d(TAG, "writeEntityHeader, key: " + "PhoneCalls" + "_" + index);
                    data.writeEntityData(buffer, buffer.length);
                    updateProgress(index, all_total);
                }
            }
            vCardComposer.terminate();
            vCallComposer.terminate();

        } catch (IOException e) {
            // Write failures are only logged, so onBackup returns normally even when the backup is
            // partial.
            LogUtil.d(TAG, "IOException occurred...", e);
        } catch (Exception e) {
            LogUtil.d(TAG, e.getMessage(), e);
        }

    }

    @Override
    public String getAgentPackageName() {
        // This fixed package name identifies this agent's backup data.
        return "com.htc.htccontacts.frisbee";
    }

    @Override
    public int getAgentStringRes() {
        return R.string.agent_name_people;
    }

    @Override
    public int getAgentType() {
        return AGENT_UI_PROGRESS;
    }
}
