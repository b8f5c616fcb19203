/*
 * Backs up the media store's images and videos through AgentRunner. It checks the path, size and
 * time lines written for the file server, the file progress those lines feed in LocalDBHelper, and
 * the size estimate. setUp makes real files on disk and lists them in a fake media provider, along
 * with an empty file and a missing one. tearDown clears the progress rows the backup records, so
 * each test starts empty.
 */
package com.htc.dnatransfer.backupservice.agent;

import static com.htc.dnatransfer.backupservice.AgentRunner.text;
import static org.junit.Assert.assertEquals;

import android.provider.MediaStore;

import com.htc.dnatransfer.backupservice.AgentRunner;
import com.htc.dnatransfer.backupservice.TableProvider;
import com.htc.dnatransfer.backupservice.provider.LocalDBHelper;
import com.htc.dnatransfer.legacy.vo.FileProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhotoVideoBackupAgentTest {
    private File photo;
    private File video;

    @Before
    public void setUp() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        photo = new File(dir, "a.jpg");
        video = new File(dir, "b.mp4");
        // The photo and video sizes, 3 and 5 bytes, give the total of 8 that both tests expect.
        Files.write(photo.toPath(), new byte[3]);
        Files.write(video.toPath(), new byte[5]);
        Files.write(new File(dir, "empty.jpg").toPath(), new byte[0]);
        // Of the three image rows only the first counts: the second file has zero bytes and the
        // third path is never created.
        TableProvider.register(MediaStore.AUTHORITY)
                .table(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", new Object[] { photo.getPath() },
                        new Object[] { new File(dir, "empty.jpg").getPath() }, new Object[] { dir + "/gone.jpg" })
                .table(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data", new Object[] { video.getPath() });
    }

    @After
    public void tearDown() {
        new LocalDBHelper(RuntimeEnvironment.getApplication()).clear();
    }

    /** Existing, non-empty images and videos as path/size/time lines, recorded for the file server. */
    @Test
    public void existingMediaBecomePathSizeTimeTriples() throws Exception {
        Map<String, byte[]> out = AgentRunner.backup(new PhotoVideoBackupAgent());

        assertEquals(photo.getPath() + "\n3\n" + photo.lastModified() + "\n" + video.getPath() + "\n5\n"
                + video.lastModified(), text(out.get("file_segment_new")));
        // the file server reports the photo sent: 1 of 2 files, 3 of 8 bytes
        LocalDBHelper helper = new LocalDBHelper(RuntimeEnvironment.getApplication());
        // Marking the photo done adds 3 of 8 bytes: 3 * 100 / 8 = 37.5, asserted as 37. So the
        // percentage goes by bytes, not by file count (which would give 50), and drops the
        // fraction.
        helper.updateAccessFileProgress(photo.getPath(), 3, 3);
        FileProgress progress = helper.getFileProgress(PhotoVideoBackupAgent.PACKAGE_NAME);
        assertEquals(2, progress.getTotal());
        assertEquals(37, progress.getPercentage());
    }

    /** The estimate counts the same files the backup sends. */
    @Test
    public void estimateCountsTheFilesSent() {
        PhotoVideoBackupAgent agent = new PhotoVideoBackupAgent();
        // attach gives the agent its context before getEstimateSize runs. The static totals
        // asserted below are read only after the estimate has filled them.
        agent.attach(RuntimeEnvironment.getApplication());

        assertEquals(8, agent.getEstimateSize());
        assertEquals(8, PhotoVideoBackupAgent.mTotal_size);
        assertEquals(2, PhotoVideoBackupAgent.mTotal_selected);
    }
}
