package com.htc.dnatransfer.backupservice.agent;

import android.app.backup.BackupDataOutput;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.htc.dnatransfer.backupservice.HtcBackupAgent;
import com.htc.dnatransfer.backupservice.provider.LocalDBHelper;
import com.htc.dnatransfer.legacy.R;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SDCardAgent extends HtcBackupAgent {
    private static final String TAG = SDCardAgent.class.getSimpleName();
    public static final String PACKAGE_NAME = "com.htc.sdcardbackup";
    public static final String AUTHORITY = "com.htc.dnatransfer.legacy";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/Files");
    public static final String FILE_DATA = "file_segment";
    public static final String FILE_DATA_NEW = "file_segment_new";
    public static final String DELIMIT = "\n";

    private LocalDBHelper mHelper = null;

    @Override
    public void attach(Context context) {
        super.attach(context);
        mHelper = new LocalDBHelper(context);
    }

    @Override
    public String getAgentPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    public int getAgentType() {
        return 1;
    }

    @Override
    public int getAgentStringRes() {
        return R.string.video_photo;
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        LogUtil.d(TAG, "onbackup");

        ArrayList<String> values = new ArrayList<String>(); // path, size, time
        long size = 0;
        long time = 0;
        String filePath = null;
        ContentResolver cr = this.getContentResolver();
        Cursor cursor = null;
        File file = null;

        cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                        file = new File(filePath);
                        size = file.length();
                        if (!file.exists() || size == 0) {
                            continue;
                        }

                        time = file.lastModified();
                        values.add(filePath);
                        values.add(String.valueOf(size));
                        values.add(String.valueOf(time));
                        LogUtil.d(TAG, "file path=", filePath, " size=", size, " time=", time);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                        file = new File(filePath);
                        size = file.length();
                        if (!file.exists() || size == 0) {
                            continue;
                        }

                        time = file.lastModified();
                        values.add(filePath);
                        values.add(String.valueOf(size));
                        values.add(String.valueOf(time));
                        LogUtil.d(TAG, "file path=", filePath, " size=", size, " time=", time);

                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        String fileString = TextUtils.join(DELIMIT, values);
        byte[] fileBytes = fileString.getBytes();
        data.writeEntityHeader(FILE_DATA_NEW, fileBytes.length);
        data.writeEntityData(fileBytes, fileBytes.length);

        mHelper.bulkInsertSDCardFile(PACKAGE_NAME, values);
    }
}
