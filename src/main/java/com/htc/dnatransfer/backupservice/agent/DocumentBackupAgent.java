/*
 * Finds document files on external storage and writes their paths and sizes as backup entities.
 * getDocumentList walks the filesystem on API 10 and below and queries the media provider above
 * that. getEstimateSize and onBackup each fetch the list afresh, so their counts can differ if
 * files change between calls. onBackup writes header entities, then one doc entity per file,
 * reports progress through the local database helper and finally stores every path in the
 * accessible-file table. attach must run first so the helper exists.
 */
package com.htc.dnatransfer.backupservice.agent;

import android.annotation.SuppressLint;
import android.app.backup.BackupDataOutput;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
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
import java.util.List;

import org.apache.commons.io.FileUtils;

public class DocumentBackupAgent extends HtcBackupAgent {
    private static final String TAG = DocumentBackupAgent.class.getSimpleName();    
    /**
     * Extensions without dots, used both for the directory walk and for the path-suffix match in
     * the provider query.
     */
    private static final String[] EXTENSIONS =
    {
        "pdf", "txt", "doc", "docx", "ppt", "pptx", "xls", "xlsx",
    };
    /**
     * MIME types matched only by the provider query, through an IN clause.
     */
    private static final String[] MIMES =
    {
        "text/plain", "application/pdf",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/msword",
        "application/vnd.ms-excel", 
        "application/mspowerpoint",
    };
    
	/**
	 * One found file; every creation here passes an empty checksum, and inSD is true only for
	 * files the walk finds on the removable card.
	 */
	private static class DocData
	{
		public String path;		
		public String checksum;
		public long size;
		public boolean inSD;
		
        private DocData(String path, String checksum, long size, boolean inSD)
        {
            this.path = path;
            this.checksum = checksum;
            this.size = size;
            this.inSD = inSD;
        }
        
		public static DocData create(String path, String checksum, long size, boolean inSD)
		{
			return new DocData(path, checksum, size, inSD);
		}

		/**
		 * Tab-separated path, checksum, size, inSD; e.g. a.pdf of 2048 bytes on primary storage
		 * gives "a.pdf\t\t2048\tfalse".
		 */
		@Override
		public String toString()
		{
            StringBuilder sb = new StringBuilder();
			sb.append(path).append("\t")
			    .append(checksum).append("\t")
			    .append(size).append("\t")
			    .append(inSD);
			return sb.toString();
		}		    
	}
    
    /**
     * Overwritten by each getEstimateSize call with the file count and total bytes.
     */
    public static int mTotal_selected = 0;
    public static long mTotal_size = 0;	  
    private LocalDBHelper mDBHelper;
    
    @Override
    public void attach(Context context) {
        super.attach(context);
        mDBHelper = new LocalDBHelper(context);
    }    
    
    @Override
    public int getAgentStringRes() {
        return R.string.agent_name_documents;
    }
    
    @Override
    public int getAgentType() {
        return AGENT_UI_PROGRESS;
    }
	
    @Override
    public String getAgentPackageName() {
        return "com.htc.agent.docagent";
    }
    
    private List<DocData> getDocumentList() {
    	return (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
    			? getDocumentListByScan()
    			: getDocumentListByDB();
    }
    
	/**
	 * Walks primary external storage recursively if it is mounted, then the removable card if one
	 * is inserted. Missing or zero-length files are dropped, and totalSize is only logged, not
	 * returned.
	 */
	private List<DocData> getDocumentListByScan()
	{
		long totalSize = 0;
		String[] extension = EXTENSIONS;
        List<DocData> result = new ArrayList<DocData>();
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{   // primary
            List<File> list = new ArrayList<File>();
            File internal = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (internal.isDirectory())
            {
                list.addAll(FileUtils.listFiles(internal, extension, true));
                LogUtil.d(TAG, "scanFiles, external path: ", internal.getAbsolutePath());
            }
            else
            {
                LogUtil.d(TAG, "scanFiles, external path is not directory: ", internal.getAbsolutePath());
            }
    		for (File f : list)
    		{
    			long size = f.length();
    			if (f.exists() && size > 0)
    			{
    				LogUtil.d(TAG, "file path=", f.getAbsolutePath(), " size=", size);
					result.add(DocData.create(f.getAbsolutePath(), "", size, false));
    				totalSize += size;
    			}
    		}           
		}
		 
		if (StorageUtil.isSDCardInserted())
		{   // secondary
            List<File> list = new ArrayList<File>();
            File sd = new File(StorageUtil.getSDCardPath());
            if (sd.isDirectory())
            {
                list.addAll(FileUtils.listFiles(sd, extension, true));
                LogUtil.d(TAG, "scanFiles, SDCard path: ", sd.getAbsolutePath());
            }
            else
            {
                LogUtil.d(TAG, "scanFiles, SDCard is not directory: ", sd.getAbsolutePath());
            }
            for (File f : list)
            {
                long size = f.length();
                if (f.exists() && size > 0)
                {
                    LogUtil.d(TAG, "file path=", f.getAbsolutePath(), " size=", size);
                    result.add(DocData.create(f.getAbsolutePath(), "", size, true));
                    totalSize += size;
                }
            }
        }
        LogUtil.d(TAG, "scanFiles, size: ", totalSize);
        
        return result;
	}
	
	@SuppressLint("NewApi")
	private List<DocData> getDocumentListByDB() {
        List<DocData> data = new ArrayList<DocData>();

	    // Matches any listed MIME type or any path ending in a listed extension; e.g. pdf adds "
	    // OR (_data LIKE '%.pdf') ".
	    String in = "('" + TextUtils.join("','", MIMES) + "')";
	    String selection = "(" + MediaStore.Files.FileColumns.MIME_TYPE + " IN " + in;
        for (String extension : EXTENSIONS) {
            // %% in the format string yields a literal %, the SQL wildcard.
            selection += String.format(" OR (%s LIKE '%%.%s') ",
                    MediaStore.Files.FileColumns.DATA, extension);
        }
        selection += ")";

	    // External contents provider
        Uri uri = MediaStore.Files.getContentUri("external");
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(uri,
                new String[] { MediaStore.Files.FileColumns.DATA },
                selection, null, null);
        // A null cursor leaves the result empty.
        if (cursor != null) {
            try {
                int idxPath = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(idxPath);
                    File f = new File(path);
                    long size = f.length();
                    // Rows whose file is gone or empty are skipped, since the provider index can
                    // be stale.
                    if (f.exists() && size > 0) {
                        data.add(DocData.create(f.getAbsolutePath(), "", size, false));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return data;
	}
    	
    /**
     * Runs the full search on every call; an empty list stores and returns 0.
     */
    @Override
    public long getEstimateSize() {  
        List<DocData> list = getDocumentList();
        long total = 0L;
        mTotal_selected = 0;
        
        for (DocData doc : list) {
            mTotal_selected++;        	
            total += doc.size;
        }
        
        mTotal_size = total;
        
        return total;
    }
    
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        LogUtil.d(TAG, "onBackup");

        List<DocData> docList = getDocumentList();
        final int size = docList.size();
        List<String> accessList = new ArrayList<String>(size); // all added as accessible
        // Count and both storage roots go out before any doc entity. StorageUtil.getSDCardPath is
        // written even when no card is inserted.
        addRecord(data, "total", String.valueOf(size));
        addRecord(data, "external", Environment.getExternalStorageDirectory().getAbsolutePath());
        addRecord(data, "sdcard", StorageUtil.getSDCardPath());
        for (int i = 0; i < size; i++) {
            // Cancelling returns before the access list is stored, while entities already written
            // stay in the stream.
            if (isCanceled()) {
                LogUtil.d(TAG, "onCancel");
                return;
            }
            // Percent uses integer division; e.g. i=1 of 3 gives 33. The loop runs only when size
            // > 0, so the division never hits zero.
            mDBHelper.updateFileProgress(getAgentPackageName(), i, size, i * 100 / size);
            DocData doc = docList.get(i);
            addRecord(data, "doc", doc.toString());
            LogUtil.d(TAG, "onBackup, add doc file: ", doc.toString());
            accessList.add(doc.path);
        }
        mDBHelper.bulkInsertAccessFile(getAgentPackageName(), accessList, false);
        // Final call reports completion as size of size at 100, including when the list is empty.
        mDBHelper.updateFileProgress(getAgentPackageName(), size, size, 100);
    }
           
    /**
     * Writes one key/value entity whose length is the byte length of the encoded string. Any
     * exception, including one from a null value, is logged and swallowed, so one bad record does
     * not stop the backup.
     */
    private void addRecord(BackupDataOutput output, String key, String data) {
        try {
            int size = data.getBytes().length;
            output.writeEntityHeader(key, size);
            output.writeEntityData(data.getBytes(), size);
            LogUtil.d(TAG, "write data, size: ", size, " data: ", data);
        } catch (Exception e) {
            if (!TextUtils.isEmpty(key)) {
                LogUtil.e(TAG, "Key " + key + ": " + e.getMessage(), e);
            } else {
                LogUtil.e(TAG, e.getMessage(), e);
            }
        }
    }      	
}
