/*
 * Checks that MusicBackupAgent keeps only existing music files and expands playlists into song
 * paths. The test sets up audio rows for a real seven-byte mp3, a ring.ogg with is_music 0, and an
 * mp3 that does not exist, plus playlist 4 whose member table holds audio id 1. The output must
 * list only the mp3 with size 7 in "file_segment" and "Road" followed by that mp3's path in
 * "playlist_segment". "size_data" must hold 7.
 */
package com.htc.dnatransfer.backupservice.agent;

import static com.htc.dnatransfer.backupservice.AgentRunner.text;
import static org.junit.Assert.assertEquals;

import android.provider.MediaStore;

import com.htc.dnatransfer.backupservice.AgentRunner;
import com.htc.dnatransfer.backupservice.TableProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * Robolectric supplies the ContentResolver and files directory used here.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicBackupAgentTest {

    /** Music files that exist as path/size lines, the playlists with their songs' paths, the total size. */
    @Test
    public void musicAndPlaylistsAreWritten() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File song = new File(dir, "a.mp3");
        Files.write(song.toPath(), new byte[7]);
        // The three tables share one provider because they share the MediaStore authority;
        // chaining table calls adds each one to it.
        TableProvider.register(MediaStore.AUTHORITY)
                .table(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id, _data, is_music",
                        new Object[] { 1, song.getPath(), 1 }, new Object[] { 2, dir + "/ring.ogg", 0 },
                        new Object[] { 3, dir + "/gone.mp3", 1 })
                .table(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id, name", new Object[] { 4, "Road" })
                .table(MediaStore.Audio.Playlists.Members.getContentUri("external", 4), "audio_id", new Object[] { 1 });

        Map<String, byte[]> out = AgentRunner.backup(new MusicBackupAgent());

        // One path/size pair, because ring.ogg fails the is_music check and gone.mp3 has no file.
        assertEquals(song.getPath() + "\n7", text(out.get("file_segment")));
        assertEquals("Road\n" + song.getPath(), text(out.get("playlist_segment")));
        assertEquals("7", text(out.get("size_data")));
    }
}
