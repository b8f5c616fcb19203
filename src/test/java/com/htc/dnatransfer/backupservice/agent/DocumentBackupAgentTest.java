/*
 * Checks that DocumentBackupAgent lists document files found in the external MediaStore files
 * table. The test writes a four-byte PDF, a five-byte text file and an image, and registers rows
 * for them plus a PDF that does not exist. Only the PDF (by MIME type) and the text file (whose
 * MIME type is null) may be written. The expected entities are, in order: total with the count 2,
 * external and sdcard with the storage roots, and one doc line per file holding its path, size and
 * a trailing false.
 */
package com.htc.dnatransfer.backupservice.agent;

import static com.htc.dnatransfer.backupservice.AgentRunner.text;
import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.provider.MediaStore;

import com.htc.dnatransfer.backupservice.AgentRunner;
import com.htc.dnatransfer.backupservice.TableProvider;
import com.htc.dnatransfer.legacy.utils.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;

import java.io.File;
import java.nio.file.Files;

/**
 * Robolectric supplies the files directory and the ContentResolver used here.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentBackupAgentTest {

    /** Files of a document type or extension that exist, with the count and the storage root. */
    @Test
    public void documentsAreListedWithTheirSizes() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File pdf = new File(dir, "a.pdf");
        File txt = new File(dir, "notes.txt");
        Files.write(pdf.toPath(), new byte[4]);
        // "hello" is five bytes, which gives the expected size 5 for the text file.
        Files.write(txt.toPath(), "hello".getBytes());
        Files.write(new File(dir, "c.jpg").toPath(), new byte[2]);
        // The image row is excluded by its type and the gone.pdf row because no file exists, which
        // leaves total at 2.
        TableProvider.register(MediaStore.AUTHORITY).table(MediaStore.Files.getContentUri("external"),
                "_data, mime_type", new Object[] { pdf.getPath(), "application/pdf" },
                new Object[] { txt.getPath(), null }, new Object[] { dir + "/c.jpg", "image/jpeg" },
                new Object[] { dir + "/gone.pdf", "application/pdf" });

        StringBuilder out = new StringBuilder();
        // entities is used because the "doc" key repeats; a map would keep only one.
        for (BackupDataEntity entity : AgentRunner.entities(new DocumentBackupAgent())) {
            out.append(entity.key()).append('=').append(text(entity.data())).append('\n');
        }

        assertEquals("total=2\nexternal=" + Environment.getExternalStorageDirectory().getAbsolutePath() + "\n"
                + "sdcard=" + StorageUtil.getSDCardPath() + "\ndoc=" + pdf.getPath() + "\t\t4\tfalse\ndoc=" + txt.getPath() + "\t\t5\tfalse\n", out.toString());
    }
}
