/*
 * Tests picking apps through the applications row on the select page. Two fake apps with APKs of
 * known sizes are installed, and the receiver accepts the applications package. The test opens
 * SelectPackagesActivity from the row's arrow, then plays the result hand-back by hand: it pauses
 * and stops MainActivity, builds the picker from the started intent, and on return restarts the
 * select page, hands it the picker's result and resumes it. Row helpers idle the looper first and
 * map list positions onto visible children. Position 0 is always the select-all row.
 */
package com.htc.dnatransfer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** The applications row's arrow: pick the apps to send in SelectPackagesActivity, against the receiving-phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SelectPackagesTest {
    /**
     * The package of the applications row on the select page, and one of the receiver's accepted
     * items.
     */
    private static final String APPS = "com.htc.backupapplications";
    /**
     * The APK sizes in bytes; both apps together make 4,500,000, the figure the row and the
     * estimate show at the start.
     */
    private static final int MAPS_SIZE = 3000000;
    private static final int PUZZLE_SIZE = 1500000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Host host;
    private IntentForResult started;
    private ActivityController<SelectPackagesActivity> picker;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void pickedAppsCountOnOkAndStayOnCancel() throws Exception {
        install("com.example.roadmaps", "Road Maps", MAPS_SIZE, "com.example.roadmaps.MapsBackupAgent");
        install("com.example.wordpuzzle", "Word Puzzle", PUZZLE_SIZE, null);
        MainActivity activity = host.selectPage("com.htc.calendar", APPS);
        assertEquals(View.VISIBLE, appsRow(activity).findViewById(R.id.more).getVisibility());
        assertEquals(subText(2, MAPS_SIZE + PUZZLE_SIZE), appsText(activity));
        assertEquals(size(MAPS_SIZE + PUZZLE_SIZE), estimate(activity));

        SelectPackagesActivity pick = open(activity);
        assertEquals(Host.list("Road Maps", "Word Puzzle"), labels(pick));
        assertEquals(pick.getString(R.string.select_all_items, 2), label(pick, 0));
        search(pick, "MAP");
        assertEquals(Host.list("Road Maps"), labels(pick));
        // Under the "MAP" filter the list holds only Road Maps at position 1. Unchecking it lowers
        // the select-all count from 2 to 1.
        check(pick, 1).performClick();
        assertEquals(pick.getString(R.string.select_all_items, 1), label(pick, 0));
        pick.findViewById(R.id.atp_BT_onCancelButton).performClick();
        back(activity);
        assertEquals(subText(2, MAPS_SIZE + PUZZLE_SIZE), appsText(activity));
        assertEquals(size(MAPS_SIZE + PUZZLE_SIZE), estimate(activity));

        pick = open(activity);
        assertTrue(check(pick, 1).isChecked() && check(pick, 2).isChecked());
        search(pick, "map");
        check(pick, 1).performClick();
        // Clearing the query brings back both rows, and the uncheck made under the filter still
        // holds.
        search(pick, "");
        assertEquals(Host.list("Road Maps", "Word Puzzle"), labels(pick));
        assertTrue(!check(pick, 1).isChecked() && check(pick, 2).isChecked());
        pick.findViewById(R.id.atp_BT_onOkButton).performClick();
        back(activity);
        assertEquals(subText(1, PUZZLE_SIZE), appsText(activity));
        // The estimate is waited for rather than asserted, since it is worked out again after the
        // result comes back.
        host.waitFor("estimate without the unchecked app", () -> size(PUZZLE_SIZE).equals(estimate(activity)));
    }

    /** An installed, user-installed app: its APK of that many bytes, allowing backup (with an agent when given). */
    private void install(String packageName, String label, int bytes, String backupAgent) throws Exception {
        // A directory named after the package plus "-1", holding base.apk. setLength gives the
        // file exactly the given size in bytes without writing content.
        File apk = new File(folder.newFolder(packageName + "-1"), "base.apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(bytes);
        }
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        app.sourceDir = apk.getPath();
        app.publicSourceDir = apk.getPath();
        app.dataDir = folder.newFolder(packageName).getPath();
        // The flags carry no system bit, so the app counts as user-installed and allows backup.
        app.flags = ApplicationInfo.FLAG_INSTALLED | ApplicationInfo.FLAG_HAS_CODE | ApplicationInfo.FLAG_ALLOW_BACKUP;
        app.backupAgentName = backupAgent;
        app.enabled = true;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 12;
        info.versionName = "1.2";
        info.applicationInfo = app;
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }

    @SuppressWarnings("unchecked")
    private static View appsRow(MainActivity activity) {
        // Only laid-out children exist, so each child index is offset by the first visible
        // position to read its item. The row is found by package name rather than by a fixed
        // position.
        ListView list = (ListView) activity.findViewById(R.id.container);
        for (int i = 0; i < list.getChildCount(); i++) {
            Pair<SelectItemFragment.ViewItem, Boolean> item = (Pair<SelectItemFragment.ViewItem, Boolean>) list
                    .getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (APPS.equals(item.first.packageName)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no applications row");
    }

    private static String appsText(MainActivity activity) {
        return ((TextView) appsRow(activity).findViewById(R.id.sub_text)).getText().toString();
    }

    /** The arrow starts SelectPackagesActivity for a result, which covers the select page. */
    private SelectPackagesActivity open(MainActivity activity) {
        appsRow(activity).findViewById(R.id.text_area).performClick();
        // The arrow's intent is taken from the shadow rather than started, so the test must build
        // the picker itself.
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectPackagesActivity.class.getName(), started.intent.getComponent().getClassName());
        // MainActivity is paused and stopped first, as it would be when the picker covers it.
        host.controller.pause().stop();
        picker = Robolectric.buildActivity(SelectPackagesActivity.class, started.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return picker.get();
    }

    /** As Android does when the picker finishes: the select page restarts, gets the result, resumes. */
    private void back(MainActivity activity) throws Exception {
        SelectPackagesActivity pick = picker.get();
        assertTrue(pick.isFinishing());
        host.controller.restart();
        // The result code and data come from the finished picker. Passing started.intent lets
        // Robolectric match the original request code.
        shadowOf(activity).receiveResult(started.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        host.controller.resume();
        picker.pause().stop().destroy();
        // The picker is torn down after the select page resumes, as on a device. The test then
        // waits until the page enables Next again.
        host.waitFor("select page again", () -> Host.nextEnabled(activity));
    }

    private void search(SelectPackagesActivity pick, String query) {
        SearchView search = (SearchView) shadowOf(pick).getOptionsMenu()
                .findItem(R.id.atp_MI_onCreateOptionsMenu_search).getActionView();
        search.setQuery(query, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(SelectPackagesActivity pick, int position) {
        shadowOf(Looper.getMainLooper()).idle(); // lays the list out again after a change
        ListView list = (ListView) pick.findViewById(R.id.atp_LV_onCreate_list);
        // Positions count from the top of the adapter, so the first visible position is subtracted
        // to get the child view.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String label(SelectPackagesActivity pick, int position) {
        return ((TextView) row(pick, position).findViewById(R.id.asi_TV_onGetView_label)).getText().toString();
    }

    private static CheckBox check(SelectPackagesActivity pick, int position) {
        return (CheckBox) row(pick, position).findViewById(R.id.asi_CB_onGetView_checked);
    }

    /** The apps' labels below the select-all row. */
    private static List<String> labels(SelectPackagesActivity pick) {
        List<String> labels = new ArrayList<String>();
        ViewGroup list = (ViewGroup) pick.findViewById(R.id.atp_LV_onCreate_list);
        // Starts at 1 to skip the select-all row, and reads only the children currently laid out.
        for (int i = 1; i < list.getChildCount(); i++) {
            labels.add(label(pick, i));
        }
        return labels;
    }

    /**
     * Formats bytes in the app's locale, as the app does, so expected and shown strings agree.
     */
    private String size(long bytes) {
        return Formatter.formatShortFileSize(host.app, bytes);
    }

    private String subText(int count, long bytes) {
        // The row's sub-text formatted from the total size and the app count, as the app's string
        // resource takes them.
        return host.app.getString(R.string.oobe_backup_estimate_size_info_sub_text, size(bytes), count);
    }

    /** The estimate's number and unit as the select page shows them. */
    private static String estimate(MainActivity activity) {
        return Host.text(activity, R.id.estimate_size_1) + " " + Host.text(activity, R.id.estimate_size_2);
    }
}
