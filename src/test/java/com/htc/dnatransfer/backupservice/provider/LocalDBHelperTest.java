/*
 * Runs LocalDBHelper against the provider the manifest registers. It covers package status rows,
 * the file progress of one package's transfer, and the rebuild of a database the provider cannot
 * open. Each test makes a fresh helper on the application context, and clear in tearDown empties
 * the tables so rows never carry over.
 */
package com.htc.dnatransfer.backupservice.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.htc.dnatransfer.legacy.vo.FileProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

/** LocalDBHelper over the DNAProvider the manifest registers: what the transfer page reads. */
@RunWith(RobolectricTestRunner.class)
public class LocalDBHelperTest {
    /**
     * Sizes go in as bytes but the progress getters report megabytes, so 2 * MB reads back as 2.
     */
    private static final long MB = 1024 * 1024;
    private LocalDBHelper helper;

    @Before
    public void setUp() {
        helper = new LocalDBHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        helper.clear();
    }

    @Test
    public void packageStatusesAreStoredUpdatedAndFiltered() {
        helper.addPackage(new ArrayList<>(Arrays.asList("a.pkg", "b.pkg", "c.pkg")), 0);
        helper.updatePackageStatus("b.pkg", 2);

        // queryIncludeStatus keeps rows with the given status and queryStatusExceptStatus keeps
        // the rest. After the update, b.pkg is alone on one side, with a.pkg and c.pkg, still 0,
        // on the other.
        assertEquals(Collections.singletonMap("b.pkg", 2), helper.queryIncludeStatus(2));
        HashMap<String, Integer> others = helper.queryStatusExceptStatus(2);
        assertEquals(2, others.size());
        assertEquals(Integer.valueOf(0), others.get("a.pkg"));
        assertEquals(3, helper.queryStatus().size());

        helper.removeAll();
        assertTrue(helper.queryStatus().isEmpty());
    }

    @Test
    public void fileProgressFollowsAccessAndCompletion() {
        String pkg = "com.htc.musicbackup";
        // The list is flat, three strings per file: path, size in bytes and a time. Two 2 MB files
        // give a total of 4.
        helper.bulkInsertFile(pkg, new ArrayList<>(Arrays.asList(
                "/sdcard/a.mp3", String.valueOf(2 * MB), "1", "/sdcard/b.mp3", String.valueOf(2 * MB), "2")), 3);
        // a.mp3 reports 1 MB of its 2 MB sent, so progress is 1 of 4, or 25%. The index stays 0
        // because no file is complete yet.
        helper.updateAccessFileProgress("/sdcard/a.mp3", MB, 2 * MB);
        FileProgress half = helper.getFileProgress(pkg);
        assertEquals(0, half.getIndex());
        assertEquals(2, half.getTotal());
        assertEquals(4, half.totalsize());
        assertEquals(1, half.transfered());
        assertEquals(25, half.getPercentage());
        assertEquals(FileProgress.TYPE.TYPE_SIZE, half.type());

        // Completing a.mp3 counts its whole 2 MB and moves the index to 1, so 2 of 4 gives 50%.
        // The list overload reads it here.
        helper.setFileComplete("/sdcard/a.mp3");
        FileProgress done = helper.getFileProgress(new ArrayList<>(Collections.singletonList(pkg))).get(0);
        assertEquals(1, done.getIndex());
        assertEquals(2, done.transfered());
        assertEquals(50, done.getPercentage());

        // a path outside the list moves nothing
        helper.updateAccessFileProgress("/sdcard/other.mp3", MB, MB);
        assertEquals(50, helper.getFileProgress(pkg).getPercentage());
    }

    /** A database that cannot be opened (left by a newer version) is wiped and made anew. */
    @Test
    public void unopenableDatabaseIsReplaced() {
        // Version 9 is above the 8 asserted below, which leaves a file the provider cannot open as
        // it stands.
        File path = RuntimeEnvironment.getApplication().getDatabasePath("DNATransfer.db");
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(path, null);
        newer.setVersion(9);
        newer.close();

        // Creating the provider alone must open the database, since nothing else touches it before
        // the read-only check.
        Robolectric.buildContentProvider(DNAProvider.class).create();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(8, db.getVersion());
        db.close();
    }
}
