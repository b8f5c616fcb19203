/*
 * Estimates how much data each backup agent would transfer, and how long a transfer would take.
 * Results are cached in static fields. getSize fills a field lazily while it still holds zero.
 * reScan recomputes the fields for the listed agents and then calls back. getTotalDuration reads
 * only these cached fields, so it reflects whatever the last getSize or reScan left there. The
 * contacts count is set only by reScan. Media and app values are byte totals; SMS, calendar and
 * contacts values are row counts.
 */
package com.htc.dnatransfer.legacy.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EstimateSizeUtil2 {

    /**
     * Seconds per contact in getTotalDuration: 250 contacts give (int)(250 * 0.4) = 100 seconds.
     */
    private static final float PEOPLE_SPEED = 4.0f / 10.0f;
    /**
     * Seconds per SMS conversation thread: 10 threads give (int)(10 * 1.2) = 12 seconds.
     */
    private static final float SMS_SPEED = 1.2f;

    /**
     * Bytes-per-second divisor for media and app sizes: 18,872,320 bytes become 10 seconds, and
     * anything under 1,887,232 bytes becomes 0 after integer division.
     */
    private static final long TRANSFER_SPEED = 1887232L;
    /**
     * Zero doubles as the "not yet computed" marker, so a category whose real size is zero is
     * scanned again on every getSize call.
     */
    private static final long DEFAULT_SIZE = 0;
    /**
     * Base overhead added to every non-empty estimate. Multiplied by 5, it also gives the flat 40
     * seconds charged for agents with no size of their own.
     */
    private static final int DEFAULT_SECOND = 8;
    private static final int SETTINGS_SECOND = 10;

    private static final String TAG = EstimateSizeUtil2.class.getSimpleName();
    private static final String DATA_APP = "/data/app/";
    private static final String MNT_APP = "/mnt/asec/";

    /**
     * Suffixes 1 through 10 are tried when locating an apk. The loop counter reaching 11 means no
     * file was found.
     */
    private static final int MAX_DEEP_COUNT = 11;
    private static long sPeopleSize = DEFAULT_SIZE;
    private static long sSMSSize = DEFAULT_SIZE;
    private static long sSDCardSize = DEFAULT_SIZE;
    private static long sMusicSize = DEFAULT_SIZE;
    private static long sAppSize = DEFAULT_SIZE;
    private static long sCalendarSize = DEFAULT_SIZE;

    /**
     * Returns the count cached by the last reScan that listed the contacts agent, and 0 before
     * that; the long is narrowed to int.
     */
    public static int getPeopleCount() {
        return ( int ) sPeopleSize;
    }

    public static int getSMSCount() {
        return ( int ) sSMSSize;
    }

    /**
     * Computes a category on first request and caches it; later calls return the cached value. The
     * contacts agent is never scanned here, and unknown package names return 0. A null pkg throws
     * NullPointerException at the first equals.
     */
    public static long getSize(final String pkg, Context context) {
        LogUtil.d(TAG, "getSize: ", pkg);

        long size = 0;
        if (pkg.equals("com.htc.sdcardbackup")) {
            if(sSDCardSize == DEFAULT_SIZE)
                sSDCardSize = getSDCardSize( context);
            size = sSDCardSize;
        } else if (pkg.equals("com.htc.musicbackup")) {
            if(sMusicSize == DEFAULT_SIZE)
                sMusicSize = getMusicSize( context);
            size = sMusicSize;
        } else if (pkg.equals("com.htc.backupapplications")) {
            if(sAppSize == DEFAULT_SIZE)
                sAppSize = getAppSize( context);
            size = sAppSize;
        } else if (pkg.equals("com.android.mms")) {
            if(sSMSSize == DEFAULT_SIZE)
                sSMSSize = getSMSThreadCount( context);
            size = sSMSSize;
        } else if (pkg.equals("com.htc.htccontacts.frisbee")) {
            size = sPeopleSize;
        } else if (pkg.equals("com.htc.calendar")) {
            if(sCalendarSize == DEFAULT_SIZE)
                sCalendarSize = getCalendarSize( context);
            size = sCalendarSize;
        }

        return size;
    }

    /**
     * Called synchronously on reScan's own thread once every requested field has been recomputed.
     */
    public interface IEstimateCallback{
        public void onEstimateEnd();
    }

    /**
     * Unlike getSize, recomputes each listed category whether or not it is cached. The contacts
     * scan is deferred until after the loop, so it runs once even if the agent is listed more than
     * once. Other duplicates are rescanned each time.
     */
    public static void reScan(Context context, ArrayList<String> agentList, IEstimateCallback cb) {
        boolean scanPeople = false;
        for (String agent : agentList) {
            LogUtil.d(TAG, "reScan:", agent);
            if (agent.equals("com.htc.sdcardbackup")) {
                sSDCardSize = getSDCardSize( context);
            } else if (agent.equals("com.htc.musicbackup")) {
                sMusicSize = getMusicSize( context);
            } else if (agent.equals("com.htc.backupapplications")) {
                sAppSize = getAppSize( context);
            } else if (agent.equals("com.android.mms")) {
                sSMSSize = getSMSThreadCount( context);
            } else if (agent.equals("com.htc.htccontacts.frisbee")) {
                scanPeople = true;
            } else if (agent.equals("com.htc.calendar")) {
                sCalendarSize = getCalendarSize( context);
            }
        }
        if (scanPeople) {
            LogUtil.d(TAG, "start scan people");
            sPeopleSize = getPeopleCount( context);
        }
        
        if(cb != null){
            cb.onEstimateEnd();
        }
        
        LogUtil.d(TAG, "reScan completed");
    }

    /**
     * Returns 0 for a null or empty list; otherwise the result is at least DEFAULT_SECOND. It
     * reads only cached sizes, so reScan or getSize must run first for meaningful numbers.
     */
    public static int getTotalDuration(Context context, ArrayList<String> userinputList) {
        if (userinputList == null || userinputList.size() == 0) {
            return 0;
        }

        int Total_Second = DEFAULT_SECOND;
        int NormalAgents_Second = 0;
        int PeopleAndSMS_Second = 0;
        int OtherAgents_Second = 0;

        for (String agent : userinputList) {
            if (agent.equals("com.htc.sdcardbackup")) {
                // Integer division truncates per agent, so several small categories can each add 0
                // seconds.
                OtherAgents_Second += ( int ) (sSDCardSize / TRANSFER_SPEED);
            } else if (agent.equals("com.htc.musicbackup")) {
                OtherAgents_Second += ( int ) (sMusicSize / TRANSFER_SPEED);
            } else if (agent.equals("com.htc.backupapplications")) {
                OtherAgents_Second += ( int ) (sAppSize / TRANSFER_SPEED);
            } else if (agent.equals("com.android.mms")) {
                PeopleAndSMS_Second += ( int ) (sSMSSize * SMS_SPEED);
            } else if (agent.equals("com.htc.htccontacts.frisbee")) {
                PeopleAndSMS_Second += ( int ) (sPeopleSize * PEOPLE_SPEED);
            } else if (agent.equals("com.android.providers.settings")) {
                // Settings adds its own 10 seconds on top of the flat 40 that any unsized agent
                // triggers.
                Total_Second += SETTINGS_SECOND;
                // Assigned rather than added, so any number of unsized agents together contribute
                // 40 seconds once.
                NormalAgents_Second = DEFAULT_SECOND * 5;
            } else {
                NormalAgents_Second = DEFAULT_SECOND * 5;
            }
        }

        // People/SMS and file-based agents transfer in parallel, so only the longer one counts
        if (PeopleAndSMS_Second > OtherAgents_Second)
            Total_Second += PeopleAndSMS_Second;
        else
            Total_Second += OtherAgents_Second;

        // Example: settings, mms with 10 threads and sdcard with 18,872,320 bytes give 8 + 10 =
        // 18, plus max(12, 10) = 30, plus 40 = 70.
        Total_Second += NormalAgents_Second;

        LogUtil.d(TAG, "TotalEstimatedDuration: ", Total_Second);

        // A remainder of 30 or more adds 30 seconds: 95 (remainder 35) becomes 125, while 70
        // (remainder 10) stays 70.
        if (Total_Second % 60 >= 30)
            Total_Second += 30;

        return Total_Second;
    }

    /**
     * Sums apk file sizes of non-system apps. It checks /data/app/<pkg>-N.apk first and then
     * /mnt/asec/<pkg>-N/pkg.apk, for N from 1 to 10, and counts only the first file found. Apps
     * found in neither place add nothing and are logged as a warning.
     */
    private static long getAppSize( Context context) {
        long size = 0;
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for ( ApplicationInfo info : packages) {
            if ((info.flags & ApplicationInfo.FLAG_SYSTEM)!= 0)
                continue;
            // Look for the installed apk under /data/app first, then under /mnt/asec
            int number = 1;
            for (; number < MAX_DEEP_COUNT; number++) {
                String appStr = info.packageName + "-" + number + ".apk";
                File f = new File(DATA_APP, appStr);
                if (f.exists()) {
                    size += f.length();
                    break;
                }
            }
            // break leaves number below MAX_DEEP_COUNT, so equality here means the whole /data/app
            // search missed.
            if (number == MAX_DEEP_COUNT) {
                number = 1;
                for (; number < MAX_DEEP_COUNT; number++) {
                    String appDirStr = info.packageName + "-" + number;
                    File f = new File(MNT_APP + appDirStr, "pkg.apk");
                    if (f.exists()) {
                        size += f.length();
                        break;
                    }
                }
                if (number == MAX_DEEP_COUNT) {
                    LogUtil.w(TAG, "app not found = " + info.packageName);
                }
            }
        }
        LogUtil.d(TAG, "getAppSize: ", size);
        return size;
    }

    /**
     * Adds the MediaStore SIZE of audio rows marked as music whose DATA path still exists on disk.
     * Any exception is logged, and the sum reached so far is returned.
     */
    private static long getMusicSize( Context context) {
        long size = 0;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        String[] mediaColumns = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE };
        try {
            cursor = resolver
                    .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaColumns, MediaStore.Audio.Media.IS_MUSIC + " <> 0 ",
                            null, null);
            if (null != cursor && cursor.moveToFirst()) {
                int path_id = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int size_id = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
                do {
                    String filePath = cursor.getString(path_id);
                    // continue inside do-while jumps to the moveToNext condition, so skipped rows
                    // still advance the cursor.
                    if (!(new File(filePath).exists())) {
                        continue;
                    }
                    size += cursor.getLong(size_id);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        LogUtil.d(TAG, "getMusicSize: ", size);
        return size;
    }

    /**
     * Adds the sizes of existing video files and then of existing image files. Each query has its
     * own try block, so a failure in the video pass still lets the image pass add to the total.
     */
    private static long getSDCardSize( Context context) {
        long size = 0;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        String[] mediaColumns = { MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE };
        try {
            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaColumns, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                int path_id = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                int size_id = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                do {
                    String filePath = cursor.getString(path_id);
                    if (!(new File(filePath).exists())) {
                        continue;
                    }
                    size += cursor.getLong(size_id);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // The first cursor was already closed in its finally block, so the variable can be reused
        // for the image query.
        mediaColumns = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE };

        try {
            cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaColumns, null, null, null);
            if (null != cursor && cursor.moveToFirst()) {
                int path_id = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                int size_id = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);
                do {
                    String filePath = cursor.getString(path_id);
                    if (!(new File(filePath).exists())) {
                        continue;
                    }
                    size += cursor.getLong(size_id);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        LogUtil.d(TAG, "getSDCardSize: ", size);
        return size;
    }

    /**
     * Counts calendar event rows, projecting only _ID to keep the query light. A failed query
     * yields 0, which getSize treats as not computed and retries on the next call.
     */
    private static int getCalendarSize( Context context) {
        Cursor cursor = null;
        int count = 0;
        try {
            String[] projection = { android.provider.BaseColumns._ID };
            Uri uri = Uri.parse("content://com.android.calendar/events");
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception exception) {
            LogUtil.e(TAG, exception.getMessage(), exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LogUtil.d(TAG, "Count of Calendar events: ", count);
        return count;
    }

    /**
     * Counts SMS conversation threads rather than messages; getTotalDuration multiplies this count
     * by SMS_SPEED.
     */
    private static int getSMSThreadCount( Context context) {
        Uri uriSms = Uri.parse("content://sms/conversations");
        int count = 0;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uriSms, null, null, null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
        } catch (Exception exception) {
            LogUtil.e(TAG, exception.getMessage(), exception);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        LogUtil.d(TAG, "Count of SMS Thread: ", count);
        return count;
    }

    /**
     * Counts raw contacts that are not marked deleted and whose account type is one of the listed
     * local types or null. Because raw contacts are counted, one person stored as several linked
     * raw contacts counts more than once. Any failure returns 0.
     */
    private static int getPeopleCount( Context context) {
        Cursor contacts = null;
        int count = 0;
        try {
            contacts = context
                    .getContentResolver()
                    .query(ContactsContract.RawContacts.CONTENT_URI, null, "(" + ContactsContract.RawContacts.ACCOUNT_TYPE
                            + " = 'com.htc.android.pcsc' OR " + ContactsContract.RawContacts.ACCOUNT_TYPE
                            + " = 'com.lge.sync' OR " + ContactsContract.RawContacts.ACCOUNT_TYPE
                            + " = 'com.local.contacts' OR " + ContactsContract.RawContacts.ACCOUNT_TYPE
                            + " = 'com.mobileleader.sync' OR " + ContactsContract.RawContacts.ACCOUNT_TYPE
                            + " = 'com.sonyericsson.localcontacts' OR " + ContactsContract.RawContacts.ACCOUNT_TYPE
                            + " = 'vnd.sec.contact.phone' OR " + ContactsContract.RawContacts.ACCOUNT_TYPE
                            + " = 'com.android.huawei.phone' OR " + ContactsContract.RawContacts.ACCOUNT_TYPE
                            + " = 'Local Phone Account' OR " + ContactsContract.RawContacts.ACCOUNT_TYPE
                            + " IS NULL) AND " + ContactsContract.RawContacts.DELETED + "=0", null, null);
            if (contacts != null) {
                count = contacts.getCount();
            }
        } catch (Exception exception) {
            LogUtil.e(TAG, exception.getMessage(), exception);
        } finally {
            if (contacts != null) {
                contacts.close();
            }
        }
        LogUtil.d(TAG, "Count of local contacts: ", count);
        return count;
    }
}
