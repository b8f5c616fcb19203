/*
 * Declares what a backup manager offers over lists of package names: setup and teardown hooks,
 * starting a backup or restore, looking up per-package service details, cancelling, and returning
 * a sorted app list.
 */
package com.htc.dnatransfer.legacy.manager;

import android.content.Context;

import com.htc.dnatransfer.legacy.vo.BackupServiceInfo;

import java.util.ArrayList;
import java.util.HashMap;

public interface IDNABackupManager {
    boolean startRestoreSession(Context context, ArrayList<String> backupAppList);

    boolean startBackup(ArrayList<String> packageList);

    HashMap<String, BackupServiceInfo> getBackupServiceMap(ArrayList<String> packageList);

    void onCancel();

    ArrayList<String> getAppList();

    void onCreate();

    void onDestroy();

    <T> ArrayList<T> getSortedList(ArrayList<T> unSortedList);
}
