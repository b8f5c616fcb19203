/*
 * Backs up the browser's bookmarks as a single backup entity. onBackup writes them to a temp file
 * in the cache directory, using a flat bookmark query before Ice Cream Sandwich or a depth-first
 * walk of the folder tree from the root otherwise; both paths write the same record layout and
 * keep a CRC32 over every byte written. The file is then streamed into the backup under the
 * htc_bookmarks_ key, and its size, CRC and agent version go into the new state. mBookmarkCount is
 * set by the build step and read afterwards for the progress call.
 */
package com.htc.dnatransfer.backupservice.wrapper.agent;

import android.app.backup.BackupDataOutput;
import android.database.Cursor;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Browser;
import android.provider.BrowserContract.Bookmarks;

import com.htc.dnatransfer.backupservice.HtcBackupAgent;
import com.htc.dnatransfer.legacy.utils.EasyUtil;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class BrowserBackupAgent extends HtcBackupAgent {
    /**
     * Entity key under which the whole bookmark file is stored.
     */
    static final String HTC_BOOKMARK_KEY = "htc_bookmarks_";

    public static final String PACKAGE_NAME = "com.android.browser";
    static final String TAG = "BrowserBackupAgent";
    static final int BACKUP_AGENT_VERSION = 0;
    static final String NULL_STRING = "NULL";
    static final long NULL_LONG = 0;
    /**
     * Folder id whose direct children form the top level of the tree walk.
     */
    static final long ROOT_ID = 1;

    /**
     * Set by whichever build method runs, then passed to updateProgress once the backup data and
     * state are written.
     */
    private int mBookmarkCount = 0;

    @Override
    public int getAgentStringRes() {
        return 2131099815;
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        // create temp bookmark file
        File tmpfile = File.createTempFile("bkp", null, getCacheDir());
        // The temp file is removed in the finally block whether or not the backup succeeds.
        FileOutputStream outfstream = new FileOutputStream(tmpfile);
        long newCrc;
        try 
        {
        	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        		newCrc = buildOldBookmarkFile(outfstream);
            else
            	newCrc = buildHtcBookmarkFile(outfstream);
            // A file that could not be built fails the backup, as does any step that throws; the
            // exception is logged and rethrown, the later steps, including the state write, are
            // skipped, and the temp file is deleted either way.
            if (newCrc == -1)
                throw new IOException("bookmark file not built");
            copyFileToBackup(HTC_BOOKMARK_KEY, tmpfile, data);
            writeBackupState(tmpfile.length(), newCrc, newState);
            // Passes the bookmark count as both arguments, and only after the data and state are
            // written.
            updateProgress(mBookmarkCount, mBookmarkCount);
        } catch (IOException  e) {
        	LogUtil.e(TAG, e.getMessage(), e);
        	throw e;
        } 
        catch (RuntimeException  e) {
        	LogUtil.e(TAG, e.getMessage(), e);
        	throw e;
        } 
        finally
        {
            outfstream.close();
            tmpfile.delete();	
        }


    }

    // Writes the bookmark tree starting from the root folder; returns -1 on failure.
    private long buildHtcBookmarkFile(FileOutputStream outfstream) throws IOException {
    	// -1 marks failure and cannot clash with a real checksum, since CRC32 values lie in 0 to
    	// 2^32-1.
    	long newCrc = -1;

        CRC32 crc = new CRC32();
        // bufstream collects one record at a time through bout; its bytes are copied to the file
        // and into the CRC, then it is reset for the next record.
        ByteArrayOutputStream bufstream = new ByteArrayOutputStream(512);
        DataOutputStream bout = new DataOutputStream(bufstream);
        Cursor c = null;
        
        try {
            Builder URIBuilder = Bookmarks.CONTENT_URI.buildUpon();
            // The content URI carries acct_type and acct_name query parameters; writeDirRecursive
            // builds the same URI for each folder it reads.
            URIBuilder.appendQueryParameter("acct_type", null);
            URIBuilder.appendQueryParameter("acct_name", null);
            Uri  contentUri = URIBuilder.build(); 
            // This count covers every row with a parent and is what goes into the leading int of
            // the file.
            String selection =  Bookmarks.PARENT + " is not null  ";
            c = getContentResolver().query(contentUri, 
                    new String[]{Bookmarks.URL, Bookmarks.DATE_CREATED, Bookmarks.TITLE, Bookmarks._ID, Bookmarks.IS_FOLDER, Bookmarks.PARENT}, 
                    selection, null, null);

            mBookmarkCount = c.getCount();
            LogUtil.d(TAG, "Backing up " + mBookmarkCount + " bookmarks");
            // The buffer is still empty here, so after writeInt it holds just the 4-byte count.
            bout.writeInt(mBookmarkCount);

            byte[] record = bufstream.toByteArray();
            crc.update(record);
            outfstream.write(record);
            // The same CRC object is carried through the recursion, so the final value covers the
            // count and every record in file order.
            crc = writeDirRecursive(ROOT_ID, outfstream, bufstream, bout, crc);


            newCrc = crc.getValue();

        } catch (IOException e) {
        	LogUtil.e(TAG, e.getMessage(), e);
        	newCrc = -1;
        } catch (Exception e) {
        	LogUtil.e(TAG, e.getMessage(), e);
        	newCrc = -1;
        } finally {
        	EasyUtil.close(bufstream);
        	EasyUtil.close(bout);
            if (c != null) {
                c.close();
            }
        }

        return newCrc;
    }
    
	     // Writes the children of the given folder, descending into subfolders.
	     private CRC32 writeDirRecursive(long id, FileOutputStream outfstream, ByteArrayOutputStream bufstream, DataOutputStream bout, CRC32 crc) {
	    	String selectArgs[] = new String[1];        	
	    	Cursor c = null;
	        try {
	        	Builder URIBuilder = Bookmarks.CONTENT_URI.buildUpon();
	            URIBuilder.appendQueryParameter("acct_type", null);
	            URIBuilder.appendQueryParameter("acct_name", null);
	            Uri  contentUri = URIBuilder.build();       
	            String selection = " parent = ? ";
	            // Selects the direct children of folder id only; subfolders are reached through
	            // the recursion below.
	            selectArgs[0] = Long.toString(id);
	            c = getContentResolver().query(contentUri,
	            		new String[]{Bookmarks.URL, Bookmarks.DATE_CREATED, Bookmarks.TITLE, Bookmarks._ID, Bookmarks.IS_FOLDER, Bookmarks.PARENT}, 
	                    selection, selectArgs, null);
	            
	            // This local shadows the field, so per-folder counts do not replace the total used
	            // for progress.
	            int mBookmarkCount = c.getCount();
	        
	            LogUtil.d(TAG, " dir id:", id, "  , count ", mBookmarkCount, " bookmarks");
	            String url;
	            long created;
	            String title;
	            long bid;
	            int is_folder;
	            long parent;
	            for (int i = 0; i < mBookmarkCount; i++) {
	                // The loop runs getCount times, which keeps each moveToNext on an existing
	                // row.
	                c.moveToNext();
	                url = c.getString(0);
	                created = c.getLong(1);
	                title = c.getString(2);
	                bid = c.getLong(3);
	                is_folder = c.getInt(4);
	                parent = c.getLong(5);

	                // writeUTF throws on null, so a missing URL or title is stored as the text NULL.
	                if (url == null) {
	                    url = BrowserBackupAgent.NULL_STRING;
	                }
	                if (title == null) {
	                    title = BrowserBackupAgent.NULL_STRING;
	                }
	                LogUtil.d(TAG, "    mBookmarks.add , id:", bid, " ,  url:", url, "  , title:", title, "  , is_folder:", is_folder, "  , parent:", parent ,"  , created:", created);
	                // Reset so toByteArray returns only this record. With a NULL URL and title a
	                // record is 2+4 + 8 + 2+4 + 8 + 4 + 8 = 40 bytes, since writeUTF adds a 2-byte
	                // length before the text.
	                bufstream.reset();
	                
	                bout.writeUTF(url);
	                bout.writeLong(created);
	                bout.writeUTF(title);
	                bout.writeLong(bid);
	                bout.writeInt(is_folder);
	                bout.writeLong(parent);
	                
	                byte[] record = bufstream.toByteArray();
	                crc.update(record);
	                outfstream.write(record);
	                // A folder's record is written before its contents, giving a depth-first,
	                // parent-first order; a row whose parent is itself is not descended into,
	                // which stops endless recursion on it.
	                if(bid == parent)
	                	LogUtil.i(TAG, "This bookmark's parent is itself......");
	                else if(is_folder == 1)
	                	crc = writeDirRecursive(bid, outfstream, bufstream, bout, crc);
	            }
	        } catch (Exception e) {
	        	// An error here is logged and the CRC is returned as it stands, so the calling
	        	// level goes on with its remaining rows.
	        	LogUtil.e(TAG, e.getMessage(), e);
	        } finally {
	            if (c != null) {
	                c.close();
	            }
	        }
	        return crc;
	    }

    private long buildOldBookmarkFile(FileOutputStream outfstream) throws IOException {
        CRC32 crc = new CRC32();
        ByteArrayOutputStream bufstream = new ByteArrayOutputStream(512);
        DataOutputStream bout = new DataOutputStream(bufstream);
        Cursor c = null;
        
        try {
            // Selects only rows flagged as bookmarks; this query carries no folder data.
            c = getContentResolver().query(Browser.BOOKMARKS_URI, 
                    new String[] {Browser.BookmarkColumns.URL, Browser.BookmarkColumns.VISITS, Browser.BookmarkColumns.DATE, Browser.BookmarkColumns.CREATED, Browser.BookmarkColumns.TITLE, Browser.BookmarkColumns._ID}, 
                    Browser.BookmarkColumns.BOOKMARK + " == 1 ", null, null);

            mBookmarkCount = c.getCount(); 
            LogUtil.d(TAG, "Backing up ", mBookmarkCount, " bookmarks");
            bout.writeInt(mBookmarkCount);

            byte[] record = bufstream.toByteArray();
            crc.update(record);
            outfstream.write(record);

            String url;
            int visits;
            long date;
            long created;
            String title;
            long bid;
            boolean isFolder;
            long parent;
            for (int i = 0; i < mBookmarkCount; i++) {
                c.moveToNext();
                url = c.getString(0);
                visits = c.getInt(1);
                date = c.getLong(2);
                created = c.getLong(3);
                title = c.getString(4);
                bid = c.getLong(5);
                // Every record on this path is a non-folder under ROOT_ID, so it matches the
                // record layout of the tree walk.
                isFolder = false;
                parent = ROOT_ID;
                if (url == null) {
                    url = BrowserBackupAgent.NULL_STRING;
                }
                if (title == null) {
                    title = BrowserBackupAgent.NULL_STRING;
                }

                bufstream.reset();
                bout.writeUTF(url);
                bout.writeLong(created);
                bout.writeUTF(title);
                bout.writeLong(bid);
                bout.writeInt(isFolder?1:0);
                bout.writeLong(parent);
                byte[] old_record = bufstream.toByteArray();
                crc.update(old_record);
                outfstream.write(old_record);
                LogUtil.d(TAG, "    mBookmarks.add , id:", bid, " ,  url:", url, "  , title:", title, "  , is_folder:", isFolder?1:0, "  , parent:", parent ,"  , created:", created);
            }
        } catch (IOException e) {
        	LogUtil.e(TAG, e.getMessage(), e);
        	// Any failure returns -1 here, which onBackup turns into an IOException.
        	return -1;
        } catch (Exception e) {
        	LogUtil.e(TAG, e.getMessage(), e);
        	return -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return crc.getValue();
    }

    private void copyFileToBackup(String key, File file, BackupDataOutput data) throws IOException {
        final int MAX_CHUNK_SIZE = 8192;
        byte[] buf = new byte[MAX_CHUNK_SIZE];
        // The header gives the entity size as the file length in bytes, before any data is
        // written.
        int toCopy = (int) file.length();
        data.writeEntityHeader(key, toCopy);

        FileInputStream in = new FileInputStream(file);
        try {
            // Copies in chunks of at most 8192 bytes; a 20000-byte file goes out as 8192, 8192 and
            // 3616 bytes when each read fills the buffer.
            while (toCopy > 0) {
                int nRead = in.read(buf, 0, MAX_CHUNK_SIZE);
                data.writeEntityData(buf, nRead);
                toCopy -= nRead;
            }
        } finally {
        	EasyUtil.close(in);
        }
    }

    private void writeBackupState(long fileSize, long crc, ParcelFileDescriptor stateFile) throws IOException {
        FileOutputStream f = new FileOutputStream(stateFile.getFileDescriptor());
        DataOutputStream out = new DataOutputStream(f);
        try {
            // Writes 20 bytes: size and CRC as 8-byte longs, then the version as a 4-byte int.
            out.writeLong(fileSize);
            out.writeLong(crc);
            out.writeInt(BACKUP_AGENT_VERSION);
        } finally {
        	EasyUtil.close(out);
        }
    }

	@Override
	public String getAgentPackageName() {
		return PACKAGE_NAME;
	}
}
