/*
 * Estimates how large and how long a backup of each selected agent package will be. rescan asks
 * the BackupService behind BackupModule for each agent's estimated size and derives a duration
 * from that size. For contacts it counts local raw contacts instead. It stores each (duration,
 * size) pair in an instance map and in a static copy. The getters then add up the stored pairs for
 * any list of selected packages. onCreate must run first because it builds the map and set. Until
 * rescan has run, the getters return zero, or only the fixed costs in getDurations.
 */
package com.htc.dnatransfer.legacy;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Pair;

import com.htc.dnatransfer.backupservice.BackupService;
import com.htc.dnatransfer.backupservice.IBackupRestoreAgent;
import com.htc.dnatransfer.backupservice.agent.ApplicationBackupAgent;
import com.htc.dnatransfer.backupservice.agent.MusicBackupAgent;
import com.htc.dnatransfer.backupservice.agent.PhotoVideoBackupAgent;
import com.htc.dnatransfer.backupservice.agent.message.MessageBackupAgent;
import com.htc.dnatransfer.legacy.manager.BackupModule;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public class EstimateModule implements IFrisbeeModule {
    private final static String TAG = EstimateModule.class.getSimpleName();
    private IFrisbeeService mService;
    private Context mContext;

    /**
     * Written only by rescan, where each pair is (duration, size). Packages that rescan never
     * stored are absent, and the getters count them as zero.
     */
    private ConcurrentHashMap<String, Pair<Long, Long>> mDurationSizeMaps; //Map of <package.name, Durations size>
    /**
     * A static copy of every pair that rescan writes, readable without an instance. onCreate
     * clears it and onDestroy leaves it untouched.
     */
    public static HashMap<String, Pair<Long, Long>> mStaticDurationSizeMaps = new HashMap<String, Pair<Long, Long>>(); //Map of <package.name, Durations size>
    /**
     * Filled in rescan for agents whose needExternalStorage returns true. getTempSize counts only
     * these packages.
     */
    private HashSet<String> mNeedExternalStorageSet; // Set of agent.packagename which need to use storage

    /**
     * Volatile, so a cancel written on another thread is visible to other threads. onCreate resets
     * it to false.
     */
    private volatile boolean mIsCancel;

    /**
     * Must be called before any other method, since the map and set are created here. Clearing the
     * static map drops estimates left by an earlier instance.
     */
    public void onCreate(IFrisbeeService service) {
        mService = service;

        mContext = service.getAppContext();
        mIsCancel = false;

        mDurationSizeMaps = new ConcurrentHashMap<String, Pair<Long, Long>>();
        mNeedExternalStorageSet = new HashSet<String>();
        if (mStaticDurationSizeMaps != null) {
            mStaticDurationSizeMaps.clear();
        }
    }

    /**
     * Empties the instance collections but keeps them allocated, so later calls see empty results
     * rather than a NullPointerException.
     */
    public void onDestroy() {
        mDurationSizeMaps.clear();
        mNeedExternalStorageSet.clear();
    }

    @Override
    public void onCancel() {
        mIsCancel = true;
    }


    public interface IEstimateCallback{
        void onEstimateEnd();
    }


    /**
     * selectAgents must not be null. Example: selected [A, B], where A needs external storage and
     * has size 5000 and B does not need it: the result is 5000.
     */
    public long getTempSize(ArrayList<String> selectAgents){
        long result = 0;
        for (String packageName : selectAgents) {
            if(mNeedExternalStorageSet.contains(packageName) && mDurationSizeMaps.containsKey(packageName)){
                Pair<Long, Long> data = mDurationSizeMaps.get(packageName);
                result += data.second;
            }
        }
        LogUtil.d(TAG, "getTempSize size:", result);
        return result;
    }

    /**
     * Adds up the stored sizes of the selected packages, and selectAgents must not be null. When
     * sRemove_Sdcard is set, the three agents' SD-card sizes are subtracted whether or not those
     * agents were selected.
     */
    public  long getSize(ArrayList<String> selectAgents){
        long result = 0;
        for (String packageName : selectAgents) {
            if(mDurationSizeMaps.containsKey(packageName)){
                Pair<Long, Long> data = mDurationSizeMaps.get(packageName);
                result += data.second;
            }
        }

        // Subtract the sizes the agents keep on the SD card
        if(BackupRestoreService.sRemove_Sdcard) {
            result = result - MusicBackupAgent.SIZE_IN_SDCARD;
            result = result - PhotoVideoBackupAgent.SIZE_IN_SDCARD;
            result = result - ApplicationBackupAgent.SIZE_IN_SDCARD;
        }

        return result;
    }


    /**
     * Runs synchronously on the caller's thread. It overwrites the entries for the listed packages
     * and leaves all other entries as they are.
     */
    public void rescan(ArrayList<String> agents, IEstimateCallback callback){

        BackupModule backup = mService.getModule(BackupModule.class);
        BackupService backupService = backup.getBackupService();
        boolean scanPeople = false;
        for (String pack : agents) {
            // -1 means no estimate. Only a size that was actually set, including 0 after a
            // failure, gets stored below.
            long size = -1 ;
            long duration = 0;
            LogUtil.d(TAG, "reScan:", pack);
            // Contacts skip the agent path, and their size stays -1, so nothing is stored for them
            // inside the loop. They are counted once after the loop.
            if ("com.htc.htccontacts.frisbee".equals(pack)) {
                scanPeople = true;
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1 && "com.htc.agent.docagent".equals(pack)) {
                continue;
            } else {

                IBackupRestoreAgent agent = backupService.getAgent(pack);
                if (agent != null) {
                    try {
                        LogUtil.v(TAG,agent.getAgentPackageName(),": agent.getEstimateSize() start");
                        size = agent.getEstimateSize();
                        LogUtil.v(TAG,agent.getAgentPackageName(),": agent.getEstimateSize() end");
                    }  catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.e(TAG,e.getMessage(),e);
                        // A failed estimate is still recorded, as size 0 and duration 0.
                        size = 0;
                    }

                    if (MessageBackupAgent.PACKAGE_NAME.equals(pack)) {
                        // 0.4 per inbox row plus one per 1536000 of size, and the long division
                        // happens before the float addition. Example: 500 rows and size 3072000
                        // give 200 + 2 = 202.
                        duration = (long)(getSMSThreadCount() * 0.4f + size / 1536000);
                    } else if("com.htc.calendar".equals(pack)) {
                        // For the calendar the estimated size is used directly as the duration.
                        duration = size;
                    } else {
                        // Truncating division. Example: a size of 4000000 gives a duration of 2.
                        duration = size / 1536000;
                    }

                    if (agent.needExternalStorage())
                        mNeedExternalStorageSet.add(pack);
                }
            }

            // Packages with no agent, and contacts, are left out here.
            if(size != -1){
                mDurationSizeMaps.put(pack, new Pair<Long, Long>(duration, size));
                mStaticDurationSizeMaps.put(pack, new Pair<Long, Long>(duration, size));
            }
        }

        if(scanPeople){
            LogUtil.d(TAG,"start scan people");
            long size;
            long duration;

            // Here the size is the raw contact count, not bytes. Example: 250 contacts give
            // duration 200 and size 250.
            int cnt = getPeopleCount();
            duration = (long)(0.8f * cnt);
            size = cnt;
            mDurationSizeMaps.put("com.htc.htccontacts.frisbee", new Pair<Long, Long>(duration, size));
            mStaticDurationSizeMaps.put("com.htc.htccontacts.frisbee", new Pair<Long, Long>(duration, size));
        }

        // The callback is optional. It runs on the same thread once every entry has been written.
        if(callback!=null){
            callback.onEstimateEnd();
        }
        LogUtil.d(TAG, "reScan completed");
    }

    /**
     * Returns the plain sum of the stored durations. A null or empty list gives 0.
     */
    public long getMapDurations(ArrayList<String> selectAgents){
        long total = 0;
        if(selectAgents == null || selectAgents.size()==0){
            return total;
        }

        for (String packageName : selectAgents) {
            if(mDurationSizeMaps.containsKey(packageName)){
                Pair<Long, Long> data = mDurationSizeMaps.get(packageName);
                total += data.first;
            }
        }
        return total;
    }

    /**
     * Starts from a fixed 68. It adds only the larger of the contacts+SMS sum and the other
     * scanned agents' sum, plus 20 for each selected package without an entry. Example: contacts
     * 200, music 50, and settings with no entry give 78 + 240 + 20 = 338, which rounds to 368.
     */
    public long getDurations(ArrayList<String> selectAgents){
        long total = 0;
        if(selectAgents == null || selectAgents.size()==0){
            return total;
        }

        // fixed base duration
        int sysDuration = 68;
        int contactSMSDuration = 0;
        int mediaDuration = 0;
        int otherDuration = 0;

        // Set when any one of the three listed packages is selected. It makes the contacts
        // duration count 1.2 times.
        Boolean isContainMusicAndPhoto = false;
        for (String packageName : selectAgents) {
            if( packageName.equals("com.htc.musicbackup") ||
                    packageName.equals("com.htc.sdcardbackup") ||
                    packageName.equals("com.htc.backupapplications") )
            {
                isContainMusicAndPhoto = true;
                break;
            }
        }

        for (String packageName : selectAgents) {
            if(mDurationSizeMaps.containsKey(packageName)){
                Pair<Long, Long> data = mDurationSizeMaps.get(packageName);
                if("com.htc.htccontacts.frisbee".equals(packageName)){
                    if(isContainMusicAndPhoto) {
                        // The int cast truncates. Example: 1.2 × 205 = 246.
                        contactSMSDuration = (int) (1.2f * data.first + contactSMSDuration);
                    }
                    else
                        contactSMSDuration += data.first;
                }
                else {
                    if (MessageBackupAgent.PACKAGE_NAME.equals(packageName)) {
                        contactSMSDuration += data.first;
                    }
                    else{
                        mediaDuration += data.first;
                    }
                }
            }else{
                // Covers packages that were never scanned or had no agent. The settings provider
                // also raises the base by 10.
                if("com.android.providers.settings".equals(packageName)) {
                    sysDuration += 10;
                }
                otherDuration += 20;
            }

        }
        //always take the longest duration
        contactSMSDuration = (contactSMSDuration>mediaDuration)?contactSMSDuration:mediaDuration;
        total = sysDuration + contactSMSDuration + otherDuration;
        // Adds 30 when the remainder modulo 60 is at least 30. Example: 338 has remainder 38 and
        // becomes 368, while a remainder below 30 leaves the total unchanged.
        if (total % 60 >= 30) {
            total += 30;
        }

        return total;

    }



    private int getSMSThreadCount() {
        int count = 0;
        Uri selectedPerson = Uri.parse("content://sms/inbox");
        Cursor cursor = null;
        try{
            cursor = mContext.getContentResolver().query(selectedPerson, null, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }

        }catch (Exception e){
            LogUtil.e(TAG,e.getMessage(),e);
        }finally{
            if(cursor != null)
                cursor.close();
        }
        LogUtil.d(TAG, "Count of SMS: ",count);
        return count;
    }


    private int getPeopleCount() {
        int count = 0;
        Cursor cursor = null;
        try{
            // Counts raw contacts that are not deleted and whose account type is either missing or
            // not com.google. Errors leave the count at 0.
            cursor = mContext.getContentResolver().query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    null,
                    "(" + ContactsContract.RawContacts.ACCOUNT_TYPE + " != 'com.google' OR " + ContactsContract.RawContacts.ACCOUNT_TYPE + " IS NULL) AND " + ContactsContract.RawContacts.DELETED + "=0",
                    null, null);

            if (cursor != null) {
                count = cursor.getCount();
            }

        }catch (Exception e){
            LogUtil.e(TAG,e.getMessage(),e);
        }finally{
            if(cursor != null)
                cursor.close();
        }
        LogUtil.d(TAG, "Count of local contacts: ",count);
        return count;
    }

}
