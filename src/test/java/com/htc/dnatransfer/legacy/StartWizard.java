/*
 * Walks MainActivity's whole wizard end to end and prints each page instead of asserting on it. It
 * first places a document, a photo and a song in the app's external files directory and registers
 * media tables that list them. It then starts a receiver that accepts five items. It clicks Next
 * where a user would, waiting through Host.waitFor, and finally prints what the receiver got for
 * each package. The finally block stops the host even when a wait times out.
 */
package com.htc.dnatransfer.legacy;

import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.dnatransfer.backupservice.TableProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The start (README): runs MainActivity under Robolectric against the receiving-phone stand-in, taps Next where
 * a user would and prints what each page shows, from the welcome page to the done view.
 * Run with: mvn -q test -Dtest=StartWizard -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartWizard {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        // Real files, so the sizes in the media rows match what the app reads from disk: 2048
        // bytes for the photo and 4096 for the song.
        File dir = host.app.getExternalFilesDir(null);
        File doc = new File(dir, "notes.txt");
        Files.write(doc.toPath(), "a document on this phone\n".getBytes());
        File photo = new File(dir, "photo.jpg");
        Files.write(photo.toPath(), new byte[2048]);
        File song = new File(dir, "song.mp3");
        Files.write(song.toPath(), new byte[4096]);
        // Three tables, each given by a content URI, its columns and one row. The audio row marks
        // the song as music and gives its size as 4096.
        TableProvider.register("media").table(MediaStore.Files.getContentUri("external"), "_data, mime_type",
                new Object[] {doc.getPath(), "text/plain"})
                .table(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", new Object[] {photo.getPath()})
                .table(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id, _data, _size, is_music",
                        new Object[] {1, song.getPath(), 4096, 1});
        host.startReceiver("com.htc.agent.docagent", "com.htc.sdcardbackup", "com.htc.musicbackup",
                "com.android.providers.settings", "com.htc.calendar");
        try {
            MainActivity activity = host.start();
            page(activity, "welcome");
            print("  text: " + Host.text(activity, R.id.welcomeText));

            activity.findViewById(R.id.btn_next).performClick();
            host.waitFor("connected", () -> Host.nextEnabled(activity));
            page(activity, "PIN");
            print("  PIN: " + Host.pin(activity) + "  (receiver's network: " + host.ssid + ")");
            // The connection text may arrive after Next is enabled, so this waits until it names
            // the receiver's model.
            host.waitFor("connection text", () -> Host.text(activity, R.id.text).contains(Host.RECEIVER_MODEL));
            print("  connection: " + Host.text(activity, R.id.text));

            activity.findViewById(R.id.btn_next).performClick();
            host.waitFor("select page", () -> activity.findViewById(R.id.estimate_text) != null
                    && activity.findViewById(R.id.estimate_text).getVisibility() == View.VISIBLE && Host.nextEnabled(activity));
            page(activity, "select");
            ListView items = (ListView) activity.findViewById(R.id.container);
            // Every adapter item is rendered with a fresh view, so rows scrolled off screen are
            // printed too.
            for (int i = 0; i < items.getAdapter().getCount(); i++) {
                print("  [x] " + ((TextView) items.getAdapter().getView(i, null, items).findViewById(R.id.text)).getText());
            }
            print("  estimate: " + Host.text(activity, R.id.estimate_size_1) + " " + Host.text(activity, R.id.estimate_size_2)
                    + ", " + Host.text(activity, R.id.estimate_text));

            host.transferring(activity); // Yes to the privacy notice for the photo and the song
            // Releasing the receiver lets the held restore finish, so the done view can appear.
            host.phone.release();
            host.waitFor("done view", () -> activity.findViewById(R.id.alldone) != null
                    && activity.findViewById(R.id.alldone).getVisibility() == View.VISIBLE);
            page(activity, "transfer");
            ListView rows = (ListView) activity.findViewById(R.id.list);
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                View row = rows.getAdapter().getView(i, null, rows);
                print("  " + ((TextView) row.findViewById(R.id.card_title)).getText() + ": "
                        + ((TextView) row.findViewById(R.id.card_subtitle)).getText()
                        + (row.findViewById(R.id.card_image).getVisibility() == View.VISIBLE ? " (done)" : ""));
            }
            // For each package on the receiver's backup list, prints the backup file's size, or
            // "none" if nothing was received, and the files fetched with their summed bytes.
            for (String pkg : host.phone.getBackupList()) {
                byte[] backup = host.phone.getReceived().get(pkg);
                long bytes = 0;
                for (byte[] file : host.phone.getFiles(pkg).values()) {
                    bytes += file.length;
                }
                print("  receiver got " + pkg + ": backup file " + (backup == null ? "none" : backup.length + " bytes") + ", "
                        + host.phone.getFiles(pkg).size() + " files fetched (" + bytes + " bytes)");
            }
            print("  done view shown; button: " + Host.text(activity, R.id.btn_next));
        } finally {
            host.stop();
        }
    }

    private static void page(MainActivity activity, String name) {
        print("== " + name + " page: " + Host.text(activity, R.id.title));
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
