package com.htc.dnatransfer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.os.Process;
import android.os.UserManager;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Start, welcome page and Wi-Fi/PIN connect, through MainActivity as the app joins itself. */
@RunWith(RobolectricTestRunner.class)
public class WizardStartTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startRefusesOtherUsersHandsOffOrShowsWelcome() {
        UserManager users = (UserManager) host.app.getSystemService(Context.USER_SERVICE);
        shadowOf(users).setSerialNumberForUser(Process.myUserHandle(), 10);
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(refused.isFinishing());
        assertEquals(host.app.getString(R.string.error_backup_not_enable), ShadowToast.getTextOfLatestToast());
        shadowOf(users).setSerialNumberForUser(Process.myUserHandle(), 0);

        ComponentName other = new ComponentName("com.htc.dnatransfer", "com.htc.dnatransfer.activity.ClientMainActivity");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(other);
        MainActivity handedOff = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(handedOff.isFinishing());
        assertEquals(other, shadowOf(handedOff).getNextStartedActivity().getComponent());
        shadowOf(host.app.getPackageManager()).removeActivity(other);

        MainActivity wizard = host.start();
        assertFalse(wizard.isFinishing());
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.welcomeMain).getVisibility());
        assertEquals(wizard.getString(R.string.welcome_next), Host.text(wizard, R.id.btn_next));
    }

    @Test
    public void welcomeShowsTermsAndGoesOnOnlyWithPermissions() throws Exception {
        MainActivity activity = host.start();
        TextView intro = (TextView) activity.findViewById(R.id.welcomeText);
        ClickableSpan terms = ((Spanned) intro.getText()).getSpans(0, intro.length(), ClickableSpan.class)[0];
        terms.onClick(intro);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.legalLayout).getVisibility());
        host.waitFor("terms text", () -> Host.text(activity, R.id.termsText).startsWith("Terms and conditions"));
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.welcomeMain).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.legalLayout).getVisibility());

        shadowOf(host.app).denyPermissions(Manifest.permission.READ_CONTACTS);
        activity.findViewById(R.id.welcomeNext).performClick();
        Fragment welcome = activity.getSupportFragmentManager().findFragmentById(R.id.linear_layout_holder);
        assertTrue(welcome instanceof WatchVideoFragment);
        welcome.onRequestPermissionsResult(12, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("- " + activity.getString(R.string.permission_contact) + "\n",
                shadowOf(dialog).getMessage().toString());

        shadowOf(host.app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.findViewById(R.id.btn_next).performClick();
        host.waitFor("PIN page", () -> activity.findViewById(R.id.pincode1) != null);
        assertEquals(activity.getString(R.string.pincode_title), Host.text(activity, R.id.title));
        host.waitFor("the search for the receiver", () -> host.service.getState() != null);
    }

    @Test
    public void backFromTheWelcomePageAfterTheTermsShowsTheActionBarAgain() {
        MainActivity activity = host.start();
        TextView intro = (TextView) activity.findViewById(R.id.welcomeText);
        ((Spanned) intro.getText()).getSpans(0, intro.length(), ClickableSpan.class)[0].onClick(intro);
        activity.findViewById(R.id.btn_back).performClick(); // back to the welcome text
        assertEquals(View.GONE, activity.findViewById(R.id.actionbar).getVisibility());
        activity.findViewById(R.id.btn_back).performClick(); // leaves the page
        assertTrue(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.actionbar).getVisibility());
    }

    @Test
    public void pinPageConnectsToTheReceiverAndRefusesOtherNetworks() throws Exception {
        host.startReceiver("com.android.contacts");
        MainActivity activity = host.start();
        activity.findViewById(R.id.btn_next).performClick();
        host.waitFor("connected", () -> Host.nextEnabled(activity));

        String port = host.ssid.substring(host.ssid.lastIndexOf(' ') + 1);
        assertEquals(port, Host.pin(activity));
        host.waitFor("connection text",
                () -> activity.getString(R.string.pincode_connected_to, Host.RECEIVER_MODEL).equals(Host.text(activity, R.id.text)));

        WifiInfo cafe = ShadowWifiInfo.newInstance(); // the phone has moved to an unrelated network
        shadowOf(cafe).setSSID("Cafe");
        shadowOf(cafe).setNetworkId(7);
        shadowOf(host.wifi).setConnectionInfo(cafe);
        activity.findViewById(R.id.btn_next).performClick();
        assertEquals(activity.getString(R.string.pincode_wifi_not_connected, Host.SSID_PREFIX), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.btn_next).isEnabled());
        assertTrue(activity.findViewById(R.id.pincode1) != null);
    }
}
