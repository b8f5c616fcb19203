/*
 * Backs up the music library: onBackup lists each existing, non-empty audio file marked as music
 * as a path/size pair, stores the pairs through LocalDBHelper, and writes three backup entities:
 * the file list, a playlist text and the total byte count. Playlists are encoded as tab-separated
 * names, each followed by its members' paths, one per line. getEstimateSize scans the music rows
 * on its own and fills static counters that every instance shares. attach must run before
 * onBackup, because it creates the helper and reads the SD card path.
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
import com.htc.dnatransfer.legacy.BackupRestoreService;
import com.htc.dnatransfer.legacy.R;
import com.htc.dnatransfer.legacy.utils.LogUtil;
import com.htc.dnatransfer.legacy.utils.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MusicBackupAgent extends HtcBackupAgent {
    private static final String TAG = MusicBackupAgent.class.getSimpleName();
    /**
     * SD card root path read in attach; onBackup uses it as a LIKE prefix to leave out files on
     * that card.
     */
    private String mSDcardPath;
    public static final Uri CONTENT_URI = Uri.parse("content://com.htc.dnatransfer.legacy/Files");
    /**
     * These three statics are shared by all instances, and each getEstimateSize call resets and
     * overwrites them.
     */
    public static long SIZE_IN_SDCARD = 0;
    public static int mTotal_selected = 0;
    public static long mTotal_size = 0;

    private LocalDBHelper mHelper;

    @Override
    public void attach(Context context) {
        super.attach(context);
        // A new helper is built on each attach, so onBackup fails if attach has not run.
        mHelper = new LocalDBHelper(context);
        mSDcardPath = StorageUtil.getSDCardPath();
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException {
        LogUtil.d(TAG, "onbackup");
        ContentResolver resolver = getContentResolver();
        String path;
        long file_size = 0;
        long total_size = 0;
        Cursor cursor = null;
        String playListName;

        // When sRemove_Sdcard is set, rows whose path starts with the SD card path are filtered
        // out in the query. Otherwise every music row is returned.
        if ( BackupRestoreService.sRemove_Sdcard ){
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Audio.Media.IS_MUSIC + " <> 0" + " AND _data NOT LIKE '" + mSDcardPath + "%'", null, null);
        }
        else{
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Audio.Media.IS_MUSIC + " <> 0 ", null, null);
        }

        //Add music file to DB
        ArrayList<String> list = new ArrayList<>();
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // The DATA column holds the file's absolute path, which is then checked on
                        // disk.
                        path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                        File file = new File(path);
                        file_size = file.length();
                        // Missing or zero-length files are skipped, so they add nothing to the
                        // list or to total_size.
                        if (file.exists() && file_size != 0) {
                            // The list alternates path and size, e.g. ["/m/a.mp3", "4096",
                            // "/m/b.mp3", "1024"], so even indexes are paths and odd indexes are
                            // sizes.
                            list.add(path);
                            list.add(String.valueOf(file_size));
                            LogUtil.d(TAG, "file path=", path, " size=", file_size);
                            total_size = total_size + file_size;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        // Called even when the list is empty; the pairs are stored under this agent's fixed
        // package name.
        mHelper.bulkInsertFile(this.getAgentPackageName(), list, 2);

        StringBuffer buff = new StringBuffer();
        // Playlists are queried without the SD card filter, so their member paths may point to
        // files excluded above.
        cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null);
        boolean isFirst = true;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        playListName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                        // A tab goes only between names, never before the first one.
                        if (isFirst) {
                            buff.append(playListName);
                            isFirst = false;
                        } else {
                            buff.append("\t").append(playListName);
                        }

                        // Each playlist runs one members query, then one media query per member to
                        // turn its audio id into a path. Every nested cursor is closed in its own
                        // finally block.
                        Cursor cursorSong = getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", id), null, null, null, null);
                        if (cursorSong != null) {
                            try {
                                if (cursorSong.moveToFirst()) {
                                    do {
                                        long songId= cursorSong.getLong(cursorSong.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                                        Cursor cursorpath = getContentResolver().query(MediaStore.Audio.Media.getContentUri("external"), null,
                                                MediaStore.Audio.Media._ID + "=?",
                                                new String[]{String.valueOf(songId)}, null);
                                        if (cursorpath != null) {
                                            try {
                                                // A member whose media row no longer exists adds
                                                // nothing, so the playlist keeps only the paths that
                                                // resolve. For example, two playlists give
                                                // "Mix\n/a.mp3\n/b.mp3\tRun\n/c.mp3".
                                                if (cursorpath.moveToFirst()) {
                                                    String SongPath = cursorpath.getString(cursorpath.getColumnIndex(MediaStore.Audio.Media.DATA));
                                                    buff.append("\n").append(SongPath);
                                                }
                                            } finally {
                                                cursorpath.close();
                                            }
                                        }
                                    } while (cursorSong.moveToNext());
                                }
                            } finally {
                                cursorSong.close();
                            }
                        }

                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        // Joining the pairs gives "/m/a.mp3\n4096\n/m/b.mp3\n1024", and an empty list gives an
        // empty entity.
        String fileSegment = TextUtils.join("\n", list);
        // getBytes uses the platform default charset for paths and names.
        byte[] bytes = fileSegment.getBytes();
        data.writeEntityHeader("file_segment", bytes.length);
        data.writeEntityData(bytes, bytes.length);

        LogUtil.d(TAG, "playlist buffer=", buff.toString());
        byte[] playlist_data = buff.toString().getBytes();
        data.writeEntityHeader("playlist_segment", playlist_data.length);
        data.writeEntityData(playlist_data, playlist_data.length);

        // The total is written as decimal text, e.g. 5120 becomes "5120".
        byte[] total_size_data = String.valueOf(total_size).getBytes();
        data.writeEntityHeader("size_data", total_size_data.length);
        data.writeEntityData(total_size_data, total_size_data.length);

        // total_size stays 0 when no music file was listed.
        if ( total_size == 0){
            // onBackup makes no other progress call, so the empty case reports 0 of 0 here.
            updateProgress(0,0);
        }
    }

    @Override
    public int getAgentType() {
        return AGENT_UI_PROGRESS;
    }

    @Override
    public int getAgentStringRes() {
        return R.string.agent_name_music;
    }

    @Override
    public String getAgentPackageName() {
        return "com.htc.musicbackup";
    }

    /**
     * Unlike onBackup, this ignores sRemove_Sdcard and counts files that exist even when they are
     * empty, because only exists() is checked. Sizes come from the file on disk, not from the SIZE
     * column.
     */
    @Override
    public long getEstimateSize() {
        long musicTotalSize = 0;
        SIZE_IN_SDCARD = 0;
        mTotal_selected = 0;
        Cursor cursor = null;
        ContentResolver resolver = getBaseContext().getContentResolver();
        String[] projection = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE };
        try {
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.IS_MUSIC
                    + " <> 0 ", null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int positionDATA = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                do {
                    String path = cursor.getString(positionDATA);
                    File file = new File(path);
                    if (file.exists()) {
                        long fileLength = file.length();
                        // This is a prefix match on the path, so every file under the SD card root
                        // is also added to SIZE_IN_SDCARD, which therefore never exceeds the
                        // total.
                        if (path.startsWith(StorageUtil.getSDCardPath()))
                            SIZE_IN_SDCARD += fileLength;
                        mTotal_selected++;
                        musicTotalSize += fileLength;
                    }

                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            // On any exception the loop stops, and the sum so far is still stored and returned.
            LogUtil.e(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        LogUtil.d(TAG, "getMusicSize: ", musicTotalSize);
        mTotal_size= musicTotalSize;
        return musicTotalSize;
    }

}
