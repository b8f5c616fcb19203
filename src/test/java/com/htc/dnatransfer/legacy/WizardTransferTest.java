package com.htc.dnatransfer.legacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.dnatransfer.backupservice.TableProvider;
import com.htc.dnatransfer.backupservice.agent.PhotoVideoBackupAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/** Choose what to send and transfer it to the end, against the receiving-phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WizardTransferTest {
    private static final String DOCS = "com.htc.agent.docagent";
    private static final String SETTINGS = "com.android.providers.settings";
    private Host host;
    private long docsSize;
    private File pdf;
    private TableProvider media;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // two documents the media provider lists, for the documents item
        File dir = host.app.getExternalFilesDir(null);
        File a = pdf = new File(dir, "a.pdf");
        File b = new File(dir, "b.txt");
        try (RandomAccessFile big = new RandomAccessFile(a, "rw")) {
            big.setLength(40000000); // long enough to add to the estimated time
        }
        Files.write(b.toPath(), new byte[200000]);
        docsSize = a.length() + b.length();
        media = TableProvider.register("media").table(MediaStore.Files.getContentUri("external"), "_data, mime_type",
                new Object[] {a.getPath(), "application/pdf"}, new Object[] {b.getPath(), "text/plain"});
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private MainActivity connectAndSelect() throws Exception {
        return host.selectPage(DOCS, SETTINGS, "com.not.here");
    }

    private static String estimateSize(MainActivity activity) {
        return Host.text(activity, R.id.estimate_size_1) + " " + Host.text(activity, R.id.estimate_size_2);
    }

    @Test
    public void selectPageListsSharedItemsEstimatesAndSendsTheList() throws Exception {
        MainActivity activity = connectAndSelect();
        ListView list = (ListView) activity.findViewById(R.id.container);
        assertEquals(2, list.getAdapter().getCount());
        int docs = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertTrue(((CheckBox) row.findViewById(R.id.button)).isChecked());
            if (activity.getString(R.string.agent_name_documents).equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
                docs = i;
            }
        }
        assertEquals(Formatter.formatShortFileSize(activity, docsSize), estimateSize(activity));
        String time = Host.text(activity, R.id.estimate_text);

        list.performItemClick(list.getChildAt(docs), docs, docs);
        assertEquals(Formatter.formatShortFileSize(activity, 0), estimateSize(activity));
        assertNotEquals(time, Host.text(activity, R.id.estimate_text));
        list.performItemClick(list.getChildAt(docs), docs, docs);

        activity.findViewById(R.id.btn_next).performClick();
        host.waitFor("transfer page", () -> activity.findViewById(R.id.transfering) != null);
        assertEquals(new HashSet<>(Arrays.asList(DOCS, SETTINGS, "_com.htc.backup.wallpaper", "com.htc.sdm")),
                new HashSet<>(host.phone.getBackupList()));
    }

    @Test
    public void itemCheckedAfterARescanWithNoneCheckedEnablesNext() throws Exception {
        MainActivity activity = connectAndSelect();
        ListView list = (ListView) activity.findViewById(R.id.container);
        for (int i = 0; i < list.getChildCount(); i++) {
            list.performItemClick(list.getChildAt(i), i, i);
        }
        ((TextView) activity.findViewById(R.id.estimate_text)).setText("");
        host.controller.pause().resume(); // the select page estimates again on resume
        host.waitFor("estimate again", () -> !Host.text(activity, R.id.estimate_text).isEmpty());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(Host.nextEnabled(activity));
    }

    @Test
    public void localeChangeDuringTheTransferRetitlesThePageAndItRunsOn() throws Exception {
        MainActivity activity = connectAndSelect();
        host.transferring(activity);
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.setLocale(Locale.FRANCE);
        host.controller.configurationChange(config);
        host.waitFor("page title", () -> activity.getString(R.string.transfer_data)
                .equals(Host.text(activity, R.id.title)));
        host.phone.release();
        host.waitFor("done view", () -> activity.findViewById(R.id.alldone).getVisibility() == View.VISIBLE);
    }

    @Test
    public void tooLittleSpaceOnTheReceiverShowsTheStorageDialog() throws Exception {
        MainActivity activity = connectAndSelect();
        host.phone.setFreeSpace(docsSize / 2);
        activity.findViewById(R.id.btn_next).performClick();
        host.waitFor("storage dialog", () -> ShadowAlertDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.oobe_error_remote_message_storage_low), shadowOf(dialog).getMessage());
        assertTrue(Host.nextEnabled(activity));
        assertTrue(host.phone.getBackupList().isEmpty());
    }

    @Test
    public void transferRunsToTheDonePage() throws Exception {
        Files.write(pdf.toPath(), new byte[4000]); // the receiver fetches every document: a short one here
        File[] photos = {new File(host.app.getExternalFilesDir(null), "a.jpg"), new File(host.app.getExternalFilesDir(null), "b.jpg")};
        Files.write(photos[0].toPath(), new byte[] {1, 2, 3});
        Files.write(photos[1].toPath(), "another photo".getBytes());
        media.table(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", new Object[] {photos[0].getPath()},
                new Object[] {photos[1].getPath()});
        MainActivity activity = host.selectPage(DOCS, SETTINGS, PhotoVideoBackupAgent.PACKAGE_NAME);
        host.transferring(activity);
        host.phone.release();
        host.waitFor("done view", () -> activity.findViewById(R.id.alldone) != null
                && activity.findViewById(R.id.alldone).getVisibility() == View.VISIBLE);

        assertTrue(host.phone.getReceived().keySet().containsAll(host.phone.getBackupList()));
        for (File photo : photos) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()),
                    host.phone.getFiles(PhotoVideoBackupAgent.PACKAGE_NAME).get(photo.getPath()));
        }
        Map<String, String> photoInfo = host.phone.getFileInfo().get(PhotoVideoBackupAgent.PACKAGE_NAME);
        assertEquals("2", photoInfo.get("length"));
        assertEquals(String.valueOf(photos[0].length() + photos[1].length()), photoInfo.get("total_size"));
        ListView rows = (ListView) activity.findViewById(R.id.list);
        assertEquals(host.phone.getBackupList().size() - 2, rows.getAdapter().getCount()); // wallpaper, sounds: with settings
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View image = rows.getAdapter().getView(i, null, rows).findViewById(R.id.card_image);
            assertEquals(View.VISIBLE, image.getVisibility());
            assertEquals("success", image.getContentDescription());
        }
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(notifications).getNotification(12817);
        assertEquals(activity.getString(R.string.lap_backup_complete_headline),
                done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
