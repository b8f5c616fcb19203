/*
 * Builds the host device for a Robolectric test and plays the Wi-Fi side a real device would. The
 * constructor grants permissions and binds both services. A test then starts the receiver, which
 * advertises its access point in the scan results, and launches MainActivity. waitFor drives
 * everything after that: each pass runs the main looper, calls playWifi, and checks the test's
 * condition. playWifi watches for the app to join the receiver's SSID and then, once only, sets
 * DHCP info and sends the connected broadcast. stop tears down the activity, the receiver and the
 * service in turn.
 */
package com.htc.dnatransfer.legacy;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.dnatransfer.backupservice.BackupService;
import com.htc.dnatransfer.legacy.lib.utils.AvailablePortFinder;
import com.htc.dnatransfer.receiver.ReceivingPhone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric: the other transfer app is absent, both services are bound, the
 * permissions are granted, and the receiving phone's access point is in the scan results; once the
 * app joins it, the network has DHCP server 127.0.0.1 and the connect broadcast is sent, as a device would.
 */
public class Host {
    /** The SSID prefix ConnectionModule looks for; the SSID ends with the receiver's port, its PIN. */
    public static final String SSID_PREFIX = "HTC transfer tool";
    public static final String RECEIVER_MODEL = "Receiver One";

    /**
     * app and wifi are fixed at construction. phone, ssid and controller stay null until
     * startReceiver or start sets them.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    public ReceivingPhone phone;
    public String ssid;
    public BackupRestoreService service;
    public ActivityController<MainActivity> controller;
    /**
     * Set by playWifi the first time the join is seen, so the connected broadcast goes out only
     * once per Host.
     */
    private boolean joined;

    public Host() {
        // Setting the host.log system property sends Robolectric's log output to standard out.
        if (System.getProperty("host.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // granted at install: the app's own signature permission for its backup file provider
        shadowOf(app).grantPermissions("com.htc.backupservice.PERMISSION_OPEN_FILE");
        // Each service is created once and its binder returned for every bindService with that
        // intent, so the app and the test share one service instance.
        service = Robolectric.buildService(BackupRestoreService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BackupRestoreService.class),
                new ComponentName(app, BackupRestoreService.class), service.onBind(null));
        BackupService backup = Robolectric.buildService(BackupService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BackupService.class),
                new ComponentName(app, BackupService.class), backup.onBind(null));
    }

    /** The receiving phone starts and its access point (the SSID with its 4-digit port) shows in the scan. */
    public void startReceiver(String... apps) throws Exception {
        // The first free port from 7000 upward becomes both the receiver's port and the end of its
        // SSID, for example "HTC transfer tool 7000".
        int port = AvailablePortFinder.getNextAvailable(7000);
        phone = new ReceivingPhone(port, RECEIVER_MODEL, Arrays.asList(apps));
        phone.start();
        ssid = SSID_PREFIX + " " + port;
        showNetwork(ssid);
    }

    public void showNetwork(String name) {
        ScanResult result = ShadowScanResult.newInstance(name, "02:00:00:00:00:01", "", -40, 2437);
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
    }

    public MainActivity start() {
        // Turned off straight after setup, so that later startActivity calls in the test are not
        // checked.
        shadowOf(app).checkActivities(true); // the other transfer app is not installed: no hand-off
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).checkActivities(false);
        return controller.get();
    }

    /** The receiver with these items starts; the app connects to it and shows the select page with its estimate. */
    public MainActivity selectPage(String... receiverApps) throws Exception {
        // The first Next joins the receiver and the PIN page enables Next once connected. The
        // second Next leads to the select page, which counts as ready only when its estimate shows
        // and Next is enabled again.
        startReceiver(receiverApps);
        MainActivity activity = start();
        activity.findViewById(R.id.btn_next).performClick();
        waitFor("connected", () -> nextEnabled(activity));
        activity.findViewById(R.id.btn_next).performClick();
        waitFor("select page with its estimate", () -> activity.findViewById(R.id.estimate_text) != null
                && activity.findViewById(R.id.estimate_text).getVisibility() == View.VISIBLE && nextEnabled(activity));
        return activity;
    }

    /**
     * Next on the select page (Yes to the privacy notice that photos or music bring), the receiver holding its
     * restore back: the transfer page with its rows.
     */
    public void transferring(MainActivity activity) throws Exception {
        // With the receiver holding, the transfer cannot finish, so the transfer page stays up for
        // the test to look at.
        phone.hold();
        activity.findViewById(R.id.btn_next).performClick();
        String privacy = activity.getString(R.string.oobe_private_dialog_message_file);
        // The privacy dialog is checked on every pass because it appears after an unknown number
        // of looper runs. Only a showing dialog with exactly that message is answered Yes, so
        // other dialogs are left alone.
        waitFor("transfer rows", () -> {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && privacy.equals(shadowOf(dialog).getMessage().toString())) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            return activity.findViewById(R.id.list) != null
                    && ((ListView) activity.findViewById(R.id.list)).getAdapter() != null
                    && ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount() > 0;
        });
    }

    /**
     * The activity goes first so it unbinds before the service is destroyed. Each part is skipped
     * if the test never started it, but service always exists.
     */
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (phone != null) {
            phone.stop();
            phone.release(); // a held receiver's thread ends too
        }
        service.onDestroy(); // as the system does once the activity has unbound it
    }

    /** Runs the main looper and plays the Wi-Fi device until the condition holds (20 s at most). */
    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The 20 s limit is wall-clock time, since the receiver runs on real threads that the fake
        // clock does not drive.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // the fake clock moves on, so delayed messages of the app's worker threads run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            playWifi();
            if (condition.call()) {
                return;
            }
            // Real time passes between passes, giving the receiver's threads a chance to answer.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Once the app has joined the receiver's network: DHCP server 127.0.0.1 and the connected broadcast. */
    private void playWifi() {
        WifiInfo info = wifi.getConnectionInfo();
        // WifiInfo returns the SSID in quotes, so "HTC transfer tool 7000" matches only "\"HTC
        // transfer tool 7000\"". Nothing happens until the app has asked to join that network.
        if (joined || ssid == null || info == null || !("\"" + ssid + "\"").equals(info.getSSID())) {
            return;
        }
        joined = true;
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007F; // 127.0.0.1 in Android's byte order
        dhcp.gateway = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
        sendNetworkState(NetworkInfo.DetailedState.CONNECTED, true, NetworkInfo.State.CONNECTED);
    }

    /** The Wi-Fi link drops: the disconnected broadcast a device sends. */
    public void dropWifi() {
        sendNetworkState(NetworkInfo.DetailedState.DISCONNECTED, false, NetworkInfo.State.DISCONNECTED);
    }

    /**
     * A Wi-Fi NetworkInfo with the given state, sent in NETWORK_STATE_CHANGED_ACTION under
     * EXTRA_NETWORK_INFO, the intent and extra the app's receiver reads.
     */
    private void sendNetworkState(NetworkInfo.DetailedState detail, boolean connected, NetworkInfo.State state) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(detail, android.net.ConnectivityManager.TYPE_WIFI, 0,
                connected, state);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, network);
        app.sendBroadcast(intent);
    }

    public static String text(MainActivity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // Null when the page has no such view.
        return view == null ? null : view.getText().toString();
    }

    /**
     * The four PIN digit views joined together in order. A missing view adds the text "null".
     */
    public static String pin(MainActivity activity) {
        return text(activity, R.id.pincode1) + text(activity, R.id.pincode2) + text(activity, R.id.pincode3)
                + text(activity, R.id.pincode4);
    }

    /**
     * Next counts only when it is both enabled and visible.
     */
    public static boolean nextEnabled(MainActivity activity) {
        View next = activity.findViewById(R.id.btn_next);
        return next.isEnabled() && next.getVisibility() == View.VISIBLE;
    }

    public static List<String> list(String... items) {
        return Arrays.asList(items);
    }
}
