/*
 * Collects every image and video the media store lists, keeping only files that exist and have a
 * nonzero length. For each one, onBackup records three strings: path, size and last-modified time.
 * It writes them newline-joined as one entity, then the byte total as a second entity, and finally
 * stores the same triples in the local database. attach must run before onBackup, because it
 * creates the LocalDBHelper that onBackup uses last. getEstimateSize walks the same URIs with the
 * same filter and refreshes the static counters that other code reads.
 */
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
import com.htc.dnatransfer.legacy.utils.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PhotoVideoBackupAgent extends HtcBackupAgent {
    private static final String TAG = PhotoVideoBackupAgent.class.getSimpleName();
    /**
     * Also the owner key under which the file triples go into the local database in onBackup.
     */
    public static final String PACKAGE_NAME = "com.htc.sdcardbackup";
    public static final String AUTHORITY = "com.htc.dnatransfer.legacy";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/Files");
    public static final String FILE_DATA = "file_segment";
    /**
     * Key of the entity onBackup writes for the newline-joined path/size/time list.
     */
    public static final String FILE_DATA_NEW = "file_segment_new";
    public static final String DELIMIT = "\n";
    /**
     * Images first, then videos, in both onBackup and getEstimateSize, so all image triples come
     * before any video triple.
     */
    private static final Uri[] MEDIA_URIS = { MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI };
    /**
     * The three counters are static, so every instance shares them; getEstimateSize zeroes and
     * recomputes them on each call.
     */
    public static long SIZE_IN_SDCARD = 0;
    public static int mTotal_selected = 0;
    public static long mTotal_size = 0;

    private LocalDBHelper mHelper = null;

    @Override
    public void attach(Context context) {
        super.attach(context);
        // onBackup calls mHelper at its end, so a backup without a prior attach fails there.
        mHelper = new LocalDBHelper(context);
    }

    @Override
    public String getAgentPackageName() {
        return PACKAGE_NAME;
    }

    @Override
    public int getAgentType() {
        return AGENT_UI_PROGRESS;
    }

    @Override
    public int getAgentStringRes() {
        return R.string.video_photo;
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        LogUtil.d(TAG, "onbackup");

        // A flat list, three entries per kept file, so entry i*3 is always a path.
        ArrayList<String> values = new ArrayList<String>(); // path, size, time
        long size = 0;
        long totalSize = 0;
        long time = 0;
        String filePath = null;
        ContentResolver cr = this.getContentResolver();
        Cursor cursor = null;
        File file = null;

        for (Uri uri : MEDIA_URIS) {
            // No projection, so every column comes back; the DATA column is then looked up by
            // name.
            cursor = cr.query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                            file = new File(filePath);
                            size = file.length();
                            // A missing file also has length 0. Inside a do-while, continue jumps
                            // to the moveToNext condition, so skipped rows still advance the
                            // cursor.
                            if (!file.exists() || size == 0) {
                                continue;
                            }

                            time = file.lastModified();
                            totalSize += size;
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
        }

        // Example: files a (size 10, time 5) and b (size 20, time 7) give "a\n10\n5\nb\n20\n7". An
        // empty list gives an empty string and an entity of length 0.
        String fileString = TextUtils.join(DELIMIT, values);
        // The header takes the byte length, not the character count, so non-ASCII paths in the
        // default charset still match their data.
        byte[] fileBytes = fileString.getBytes();
        data.writeEntityHeader(FILE_DATA_NEW, fileBytes.length);
        data.writeEntityData(fileBytes, fileBytes.length);
        // the total size, as the music and application agents write it, for BackupModule.sendFileLength
        byte[] sizeBytes = String.valueOf(totalSize).getBytes();
        // Decimal text of the sum of kept sizes; for the example above, "30" is two bytes.
        data.writeEntityHeader("size_data", sizeBytes.length);
        data.writeEntityData(sizeBytes, sizeBytes.length);

        // Runs after both entities are written; it gets the same flat triples, still in path,
        // size, time order.
        mHelper.bulkInsertSDCardFile(PACKAGE_NAME, values);
    }

    /**
     * Counts the images and videos onBackup sends: resets the static counters, adds the length of
     * every existing file, and keeps the part under the SD card path in SIZE_IN_SDCARD.
     */
    @Override
    public long getEstimateSize() {
        long totalSize = 0;
        SIZE_IN_SDCARD = 0;
        mTotal_selected = 0;
        ContentResolver resolver = getBaseContext().getContentResolver();
        // Only the DATA column is requested, which is why the loop reads index 0.
        String[] projection = { MediaStore.MediaColumns.DATA };
        for (Uri uri : MEDIA_URIS) {
            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, projection, null, null, null);
                // The null check in the loop condition makes a failed query count nothing for that
                // URI.
                while (cursor != null && cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    File file = new File(path);
                    if (file.exists() && file.length() != 0) {
                        long fileLength = file.length();
                        // A prefix test on the path. Every file counted here is also added to
                        // totalSize, so SIZE_IN_SDCARD never exceeds the returned total.
                        if (path.startsWith(StorageUtil.getSDCardPath()))
                            SIZE_IN_SDCARD += fileLength;
                        mTotal_selected++;
                        totalSize += fileLength;
                    }
                }
            } catch (Exception e) {
                // Caught per URI, so a failure on images still lets videos be counted, and counts
                // made before the failure are kept.
                LogUtil.e(TAG, e.getMessage(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        LogUtil.d(TAG, "getEstimateSize: ", totalSize);
        // Set only at the end, while mTotal_selected and SIZE_IN_SDCARD grow during the loop.
        mTotal_size = totalSize;
        return totalSize;
    }
}
