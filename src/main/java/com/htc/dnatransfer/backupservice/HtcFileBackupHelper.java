package com.htc.dnatransfer.backupservice;

import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Base for helpers whose backup files exist only while a backup runs. Each named file is generated
 * in getFilesDir(), handed to FileBackupHelper, then deleted.
 */
public abstract class HtcFileBackupHelper extends FileBackupHelper {

    private static final String TAG = HtcFileBackupHelper.class.getSimpleName();

    private Context mContext;
    private String[] mFiles = null;

    public HtcFileBackupHelper(Context context, String[] files) {
        super(context, files);
        this.mContext = context;
        this.mFiles = files;
    }

    /**
     * this function will serialize all the files in the object array into
     * private file system, then link all the files to backup transport
     * with raw data
     */
    @Override
    public void performBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
        File filesRoot;
        filesRoot = mContext.getFilesDir();
        for (String file : mFiles) {
            FileOutputStream out = null;
            try {
                File f = new File(filesRoot, file);
                out = new FileOutputStream(f);
                // If preparing one file fails, the error is logged and the loop moves on to the
                // other files. The FileOutputStream has already truncated the failed file, so it
                // may be left empty or partial.
                prepareFileData(file, out);
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage(), e);
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (Exception e) {
                }
            }
        }
        // This runs only after every stream is closed, so the base helper reads complete file
        // content.
        super.performBackup(oldState, data, newState);

        // after system link files to backup transport
        // remove all the original files from private file
        for (String file : mFiles) {
            // This also removes files whose preparation failed.
            mContext.deleteFile(file);
        }
    }

    /**
     * The implemented class MUST prepare all the file content before backup
     * @param fileName the file whose content needs to be prepared
     * @param out the stream to write the content to
     */
    public abstract void prepareFileData(String fileName, FileOutputStream out);

}
