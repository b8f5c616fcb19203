/*
 * Builds a shared static list of installed apps that are not this app, not test-only and not
 * system apps, with their APK paths, sizes and version codes. onBackup then turns the selected
 * entries into six-field text records. genApplicationsInfo must run before onBackup or
 * getEstimateSize, because both read the list and totals it fills. attach must run before onBackup
 * so the database helper exists. Records for checked apps go to the local file table and to the
 * backup stream; data-only records for unchecked apps go only to the stream, followed by a
 * total-size entity.
 */
package com.htc.dnatransfer.backupservice.agent;

import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.htc.dnatransfer.backupservice.HtcBackupAgent;
import com.htc.dnatransfer.backupservice.provider.LocalDBHelper;
import com.htc.dnatransfer.legacy.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The Application Manager
 */
public class ApplicationBackupAgent extends HtcBackupAgent {
    private static final String TAG = ApplicationBackupAgent.class.getSimpleName();
    public static long SIZE_IN_SDCARD = 0;
    /**
     * Count of apps whose data can be backed up; genApplicationsInfo raises this and
     * mSelected_databackup together, so they end equal.
     */
    public static int mTotal_databackup = 0;
    public static int mSelected_databackup = 0;
    /**
     * Static list shared by every caller; each genApplicationsInfo call clears and rebuilds it,
     * and onBackup reads it.
     */
    public static List<AppInfoitem> mAppInfoitem = new ArrayList<AppInfoitem>();
    public static int mTotal_selected = 0;
    /**
     * Sum in bytes of the base APK lengths of listed apps; split APK sizes are not added.
     */
    public static long mTotal_size = 0;
    private LocalDBHelper mHelper;

    /**
     * One listed app: checked selects the APK for backup, checked_dataBackup selects its data, and
     * canSupportBackupRestore says whether data backup is offered at all.
     */
    public static class AppInfoitem {
        public final CharSequence label;
        public final Drawable icon;
        public final String pcakagename;
        final boolean isSystemApp;
        public boolean checked;
        final String uri;
        public final long size;
        final int versionCode;
        public final boolean canSupportBackupRestore;
        public boolean checked_dataBackup;
        public String[] splitList;

        public AppInfoitem(CharSequence label, Drawable icon, String name, boolean isSystem, boolean checked, String uri,
                long size, int versionCode, boolean canSupportBackupRestore, boolean checked_dataBackup,
                String[] splitlist) {
            this.label = label;
            this.icon = icon;
            this.pcakagename = name;
            this.isSystemApp = isSystem;
            this.checked = checked;
            this.uri = uri;
            this.size = size;
            this.versionCode = versionCode;
            this.canSupportBackupRestore = canSupportBackupRestore;
            this.checked_dataBackup = checked_dataBackup;
            this.splitList = splitlist;
        }
    }

    /**
     * Resets the list and all counters first, so repeated calls never double-count. Every app kept
     * is added with both APK and data pre-checked, so afterward mTotal_selected equals the list
     * size.
     */
    public static void genApplicationsInfo(Context context) {
        mAppInfoitem.clear();
        mTotal_selected = 0;
        mTotal_size = 0;
        mTotal_databackup = 0;
        mSelected_databackup = 0;

        final PackageManager pm = context.getPackageManager();
        final List<ApplicationInfo> applicationInfos = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo info : applicationInfos) {
            if (context.getPackageName().equals(info.packageName)) {
                continue;
            }

            final CharSequence label = info.loadLabel(pm);
            final Drawable icon = info.loadIcon(pm);

            final boolean is_test_only_app = (info.flags & ApplicationInfo.FLAG_TEST_ONLY) != 0;
            if (is_test_only_app) {
                continue;
            }

            final boolean is_system_app = (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (is_system_app) {
                continue;
            }
            // publicSourceDir is the base APK; its File length becomes the recorded size and is
            // added to mTotal_size.
            File fd = new File(info.publicSourceDir);
            Formatter.formatShortFileSize(context, fd.length());

            // Data backup is offered only when the manifest allows backup and names a backup agent
            // class; e.g. allowBackup set with no agent class gives false.
            final boolean canSupportAutoBackup = (info.flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0;
            boolean checkable_dataBackup = true;
            if (!canSupportAutoBackup) {
                checkable_dataBackup = false;
            } else {
                if (info.backupAgentName == null) {
                    checkable_dataBackup = false;
                }
            }

            if (checkable_dataBackup == true) {
                mTotal_databackup++;
                mSelected_databackup++;
            }

            try {
                // If the package lookup throws, the app is still listed, with version code 0.
                PackageInfo pInfoNew = pm.getPackageInfo(info.packageName, 0);
                mAppInfoitem.add(new AppInfoitem(label, icon, info.packageName, is_system_app, true,
                        info.publicSourceDir, fd.length(), pInfoNew.versionCode, checkable_dataBackup, true,
                        info.splitSourceDirs));
            } catch (Exception e) {
                mAppInfoitem.add(new AppInfoitem(label, icon, info.packageName, is_system_app, true,
                        info.publicSourceDir, fd.length(), 0, checkable_dataBackup, true, info.splitSourceDirs));
            }

            mTotal_size = mTotal_size + fd.length();
            mTotal_selected++;
        }
    }

    /**
     * @see
     * 		android.app.backup.BackupAgent#onBackup(android.os.ParcelFileDescriptor, android.app.backup.BackupDataOutput, android.os.ParcelFileDescriptor)
     */
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException {

        // Builds a flat string list in which each six consecutive entries form one record: path,
        // size, package, label, version code and a two-character flag.
        int count = 0;
        ArrayList<String> dataList = new ArrayList<String>();
        for (count = 0; count < mAppInfoitem.size(); count++) {
            if (mAppInfoitem.get(count).checked) {
                String[] splitlist = mAppInfoitem.get(count).splitList;
                if (splitlist != null) {
                    // Each split APK gets its own record ahead of the base APK, with size 0 and
                    // flag 01, so only the base record carries the app's size.
                    for (String split : splitlist) {
                        dataList.add(split);
                        dataList.add("0");
                        dataList.add(mAppInfoitem.get(count).pcakagename);
                        dataList.add(mAppInfoitem.get(count).label.toString());
                        dataList.add(String.valueOf(mAppInfoitem.get(count).versionCode));
                        /* Save extra attributes */
                        dataList.add("01");

                    }
                }
                dataList.add(mAppInfoitem.get(count).uri);
                dataList.add(String.valueOf(mAppInfoitem.get(count).size));
                dataList.add(mAppInfoitem.get(count).pcakagename);
                dataList.add(mAppInfoitem.get(count).label.toString());
                dataList.add(String.valueOf(mAppInfoitem.get(count).versionCode));
                /* Save extra attributes */
                if (mAppInfoitem.get(count).checked && mAppInfoitem.get(count).canSupportBackupRestore
                        && mAppInfoitem.get(count).checked_dataBackup) {
                    // Flag 11 marks APK plus data; e.g. a checked app that allows data backup but
                    // has its data box cleared gets 01.
                    dataList.add("11");
                } else
                    dataList.add("01");
            }
        }

        /* Records are stored in groups of six fields */
        mHelper.bulkInsertFile("com.htc.backupapplications", dataList, 6);

        // Unchecked apps whose data is still selected get a data-only record with size 0 and flag
        // 10. These are appended after the table insert, so they reach the backup stream but not
        // the local file table.
        for (count = 0; count < mAppInfoitem.size(); count++) {
            if (mAppInfoitem.get(count).canSupportBackupRestore && mAppInfoitem.get(count).checked_dataBackup
                    && !mAppInfoitem.get(count).checked) {
                dataList.add(mAppInfoitem.get(count).uri);
                dataList.add("0");
                dataList.add(mAppInfoitem.get(count).pcakagename);
                dataList.add(mAppInfoitem.get(count).label.toString());
                dataList.add(String.valueOf(mAppInfoitem.get(count).versionCode));
                /* Save extra attributes */
                dataList.add("10");
            }
        }

        // dataList still holds the checked-app records, so this single newline-joined entity
        // carries both groups; e.g. one checked app with no splits gives six lines.
        byte[] Raw_data = TextUtils.join("\n", dataList).getBytes();
        data.writeEntityHeader("file_segment", Raw_data.length);
        data.writeEntityData(Raw_data, Raw_data.length);

        Raw_data = String.valueOf(mTotal_size).getBytes();
        data.writeEntityHeader("size_data", Raw_data.length);
        data.writeEntityData(Raw_data, Raw_data.length);

        // With no bytes to copy, progress is reported as 0 of 0 here.
        if (mTotal_size == 0) {
            updateProgress(0, 0);

        }
    }

    @Override
    public String getAgentPackageName() {
        return "com.htc.backupapplications";
    }

    @Override
    public int getAgentStringRes() {
        return R.string.agent_name_applications;
    }

    @Override
    public int getAgentIconRes() {
        return R.drawable.ic_agent_default;
    }

    @Override
    public int getAgentType() {
        return AGENT_UI_PROGRESS;
    }

    /**
     * Returns the total from the last genApplicationsInfo call, or 0 if it never ran.
     */
    @Override
    public long getEstimateSize() {
        /* Estimate size by scanning selected app size */
        return mTotal_size;
    }

    @Override
    public void attach(Context context) {
        super.attach(context);
        // onBackup depends on this helper for the file-table insert.
        mHelper = new LocalDBHelper(context);
    }

}
