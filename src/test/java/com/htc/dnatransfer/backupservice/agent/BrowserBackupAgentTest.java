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

@RunWith(RobolectricTestRunner.class)
public class BrowserBackupAgentTest {

    /** The bookmark count, then the tree under the root depth-first: a folder's bookmarks follow it. */
    @Test
    public void bookmarkTreeIsWrittenDepthFirst() throws Exception {
        TableProvider.register(BrowserContract.AUTHORITY).table(BrowserContract.Bookmarks.CONTENT_URI,
                "_id, url, created, title, folder, parent",
                new Object[] { 1, null, 0, "root", 1, null },
                new Object[] { 2, null, 100, "Work", 1, 1 },
                new Object[] { 3, "http://a.example/", 200, "A", 0, 2 },
                new Object[] { 4, "http://b.example/", 300, "B", 0, 1 });

        Map<String, byte[]> out = AgentRunner.backup(new BrowserBackupAgent());

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.get("htc_bookmarks_")));
        assertEquals(3, in.readInt());
        StringBuilder records = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            records.append(in.readUTF()).append(',').append(in.readLong()).append(',').append(in.readUTF()).append(',')
                    .append(in.readLong()).append(',').append(in.readInt()).append(',').append(in.readLong()).append(';');
        }
        assertEquals("NULL,100,Work,2,1,1;http://a.example/,200,A,3,0,2;http://b.example/,300,B,4,0,1;",
                records.toString());
        assertEquals(0, in.available());
    }

    /** A bookmark without a title is kept, its title written as NULL as a missing URL is. */
    @Test
    public void bookmarkWithoutTitleIsKept() throws Exception {
        TableProvider.register(BrowserContract.AUTHORITY).table(BrowserContract.Bookmarks.CONTENT_URI,
                "_id, url, created, title, folder, parent",
                new Object[] { 1, null, 0, "root", 1, null },
                new Object[] { 2, "http://a.example/", 200, null, 0, 1 },
                new Object[] { 3, "http://b.example/", 300, "B", 0, 1 });

        Map<String, byte[]> out = AgentRunner.backup(new BrowserBackupAgent());

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.get("htc_bookmarks_")));
        assertEquals(2, in.readInt());
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            in.readUTF();
            in.readLong();
            titles.append(in.readUTF()).append(';');
            in.readLong();
            in.readInt();
            in.readLong();
        }
        assertEquals("NULL;B;", titles.toString());
        assertEquals(0, in.available());
    }

    /** With no bookmark provider to read, the bookmark file is not built and the backup fails. */
    @Test
    public void backupFailsWhenBookmarksCannotBeRead() {
        assertThrows(IOException.class, () -> AgentRunner.backup(new BrowserBackupAgent()));
    }
}
