/*
 * Checks how BrowserBackupAgent serializes the bookmark table it reads from a TableProvider
 * registered under the browser authority. The "htc_bookmarks_" entity holds a DataOutput stream:
 * an int count, then for each bookmark a UTF url, long created, UTF title, long id, int folder
 * flag and long parent. records decodes that stream into text and requires no bytes after the last
 * record. Missing text fields come out as "NULL", and a missing provider makes the backup throw
 * IOException.
 */
package com.htc.dnatransfer.backupservice.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.provider.BrowserContract;

import com.htc.dnatransfer.backupservice.AgentRunner;
import com.htc.dnatransfer.backupservice.TableProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Robolectric supplies the ContentResolver that the registered provider answers.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserBackupAgentTest {

    /** The bookmark count, then the tree under the root depth-first: a folder's bookmarks follow it. */
    @Test
    public void bookmarkTreeIsWrittenDepthFirst() throws Exception {
        // Row 1 is the root folder, row 2 the "Work" folder under it, row 3 a bookmark inside
        // Work, and row 4 a bookmark directly under the root.
        TableProvider.register(BrowserContract.AUTHORITY).table(BrowserContract.Bookmarks.CONTENT_URI,
                "_id, url, created, title, folder, parent",
                new Object[] { 1, null, 0, "root", 1, null },
                new Object[] { 2, null, 100, "Work", 1, 1 },
                new Object[] { 3, "http://a.example/", 200, "A", 0, 2 },
                new Object[] { 4, "http://b.example/", 300, "B", 0, 1 });

        // The root itself is not written, so the count is 3. Work (id 2) comes first, its child A
        // (id 3) right after it, and then B (id 4) from the root.
        assertEquals("3:NULL,100,Work,2,1,1;http://a.example/,200,A,3,0,2;http://b.example/,300,B,4,0,1;",
                records(AgentRunner.backup(new BrowserBackupAgent())));
    }

    /** A bookmark without a title is kept, its title written as NULL as a missing URL is. */
    @Test
    public void bookmarkWithoutTitleIsKept() throws Exception {
        // Row 2 has a null title; row 3 is a normal bookmark beside it under the root.
        TableProvider.register(BrowserContract.AUTHORITY).table(BrowserContract.Bookmarks.CONTENT_URI,
                "_id, url, created, title, folder, parent",
                new Object[] { 1, null, 0, "root", 1, null },
                new Object[] { 2, "http://a.example/", 200, null, 0, 1 },
                new Object[] { 3, "http://b.example/", 300, "B", 0, 1 });

        // Both bookmarks are counted, and the null title comes out as "NULL" in the title
        // position.
        assertEquals("2:http://a.example/,200,NULL,2,0,1;http://b.example/,300,B,3,0,1;",
                records(AgentRunner.backup(new BrowserBackupAgent())));
    }

    /** With no bookmark provider to read, the bookmark file is not built and the backup fails. */
    @Test
    public void backupFailsWhenBookmarksCannotBeRead() {
        // No provider is registered in this test, so the bookmark query has nothing to read.
        assertThrows(IOException.class, () -> AgentRunner.backup(new BrowserBackupAgent()));
    }

    /** The bookmark count, then each record's url, created, title, id, folder flag and parent; nothing after them. */
    private static String records(Map<String, byte[]> out) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.get("htc_bookmarks_")));
        // A DataInputStream reads big-endian values, as DataOutputStream writes them.
        int count = in.readInt();
        StringBuilder records = new StringBuilder().append(count).append(':');
        for (int i = 0; i < count; i++) {
            records.append(in.readUTF()).append(',').append(in.readLong()).append(',').append(in.readUTF()).append(',')
                    .append(in.readLong()).append(',').append(in.readInt()).append(',').append(in.readLong()).append(';');
        }
        // Zero remaining bytes shows that the count matched the records and that nothing else was
        // appended.
        assertEquals(0, in.available());
        return records.toString();
    }
}
