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
        File doc = new File(host.app.getExternalFilesDir(null), "notes.txt");
        Files.write(doc.toPath(), "a document on this phone\n".getBytes());
        TableProvider.register("media").table(MediaStore.Files.getContentUri("external"), "_data, mime_type",
                new Object[] {doc.getPath(), "text/plain"});
        host.startReceiver("com.htc.agent.docagent", "com.android.providers.settings", "com.htc.calendar");
        try {
            MainActivity activity = host.start();
            page(activity, "welcome");
            print("  text: " + Host.text(activity, R.id.welcomeText));

            activity.findViewById(R.id.btn_next).performClick();
            host.waitFor("connected", () -> Host.nextEnabled(activity));
            page(activity, "PIN");
            print("  PIN: " + Host.pin(activity) + "  (receiver's network: " + host.ssid + ")");
            host.waitFor("connection text", () -> Host.text(activity, R.id.text).contains(Host.RECEIVER_MODEL));
            print("  connection: " + Host.text(activity, R.id.text));

            activity.findViewById(R.id.btn_next).performClick();
            host.waitFor("select page", () -> activity.findViewById(R.id.estimate_text) != null
                    && activity.findViewById(R.id.estimate_text).getVisibility() == View.VISIBLE && Host.nextEnabled(activity));
            page(activity, "select");
            ListView items = (ListView) activity.findViewById(R.id.container);
            for (int i = 0; i < items.getChildCount(); i++) {
                print("  [x] " + ((TextView) items.getChildAt(i).findViewById(R.id.text)).getText());
            }
            print("  estimate: " + Host.text(activity, R.id.estimate_size_1) + " " + Host.text(activity, R.id.estimate_size_2)
                    + ", " + Host.text(activity, R.id.estimate_text));

            activity.findViewById(R.id.btn_next).performClick();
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
            print("  receiver got: " + host.phone.getReceived().keySet());
            print("  done view shown; button: " + Host.text(activity, R.id.btn_next));
        } finally {
            host.stop();
        }
    }

    private static void page(MainActivity activity, String name) {
        print("== " + name + " page: " + Host.text(activity, android.support.design.R.id.title));
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
