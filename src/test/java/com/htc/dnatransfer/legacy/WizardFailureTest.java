/*
 * Covers the wizard's failure paths against a live receiver. Most tests reach the transfer page
 * through Host with the receiver holding its restore. They then trigger one failure (a back press,
 * a remote cancel, a Wi-Fi drop, failing calls or the PIN page timer) and check the latest dialog,
 * the final notification and the service state. The PIN page test reaches into the page's timer
 * task by reflection and runs it itself, because Robolectric's clock does not move a
 * java.util.Timer.
 */
package com.htc.dnatransfer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.TimerTask;

/** Cancels, a dropped Wi-Fi link, a failing receiver and the idle PIN page, against the receiving-phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WizardFailureTest {
    private static final String SETTINGS = "com.android.providers.settings";
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private MainActivity connectAndSelect() throws Exception {
        // The receiver accepts only the settings provider, which needs no privacy dialog.
        return host.selectPage(SETTINGS);
    }

    /** The transfer page with its rows, the receiver holding the restore back. */
    private MainActivity transferring() throws Exception {
        MainActivity activity = connectAndSelect();
        host.transferring(activity);
        return activity;
    }

    private static AlertDialog dialog() {
        // Null until some dialog has been shown in the test.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the main looper
    }

    private static void assertErrorDialog(MainActivity activity, int title, int message) {
        // Both strings are compared against resources, so a dialog with the right title but a
        // different message fails.
        assertEquals(activity.getString(title), shadowOf(dialog()).getTitle().toString());
        assertEquals(activity.getString(message), shadowOf(dialog()).getMessage().toString());
    }

    private Notification finalNotice() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 12817; null until the app posts it.
        return shadowOf(manager).getNotification(12817);
    }

    @Test
    public void backOnTheTransferPageAsksAndYesCancelsTheReceiver() throws Exception {
        MainActivity activity = transferring();
        activity.onBackPressed();
        AlertDialog ask = dialog();
        assertEquals(activity.getString(R.string.cancel_restore), shadowOf(ask).getMessage().toString());
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        host.waitFor("the receiver told", () -> host.phone.isCanceled());
        assertEquals(BackupRestoreService.State.USER_CANCEL, host.service.getState());
        assertSame(ask, dialog()); // the user's own cancel shows no error
    }

    @Test
    public void receiverCancelShowsTheRemoteCancelDialogAndNotice() throws Exception {
        MainActivity activity = transferring();
        host.phone.cancel();
        // The dialog and the notice may arrive in either order, so both are waited for.
        host.waitFor("remote cancel shown", () -> dialog() != null && finalNotice() != null);
        assertErrorDialog(activity, R.string.error_remote_cancel_title, R.string.error_remote_cancel_message);
        assertEquals(activity.getString(R.string.lap_remote_cancel),
                finalNotice().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void wifiDropDuringTheTransferShowsNoConnection() throws Exception {
        // A dropped link mid-transfer shows the no-connection error, and OK on it finishes the
        // activity.
        MainActivity activity = transferring();
        host.dropWifi();
        host.waitFor("error dialog", () -> dialog() != null);
        assertErrorDialog(activity, R.string.error_no_connection_title, R.string.error_no_connection_message);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiDropAfterCompletionShowsNothing() throws Exception {
        MainActivity activity = transferring();
        host.phone.release();
        host.waitFor("done view", () -> activity.findViewById(R.id.alldone).getVisibility() == View.VISIBLE);
        host.dropWifi();
        // Idling runs the disconnected broadcast. With the service already at MISSION_COMPLETED,
        // no dialog appears and the activity keeps running.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog());
        assertEquals(BackupRestoreService.State.MISSION_COMPLETED, host.service.getState());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void failingListSendIsRetriedThreeTimesThenRpcFailShows() throws Exception {
        MainActivity activity = connectAndSelect();
        host.phone.failCalls();
        activity.findViewById(R.id.btn_next).performClick();
        host.waitFor("error dialog", () -> dialog() != null);
        assertErrorDialog(activity, R.string.error_general_title, R.string.error_general_message);
        // Four failed calls: the first send plus three retries. Only then does the general error
        // show, and the receiver's backup list stays empty.
        assertEquals(4, host.phone.getFailedCalls()); // the send and its three retries
        assertTrue(host.phone.getBackupList().isEmpty());
    }

    @Test
    public void idlePinPageAsksAfterTenMinutesAndOkRetries() throws Exception {
        host.startReceiver(SETTINGS);
        MainActivity activity = host.start();
        activity.findViewById(R.id.btn_next).performClick();
        host.waitFor("connected", () -> Host.nextEnabled(activity));
        // TimerDialog counts down on a java.util.Timer, which Robolectric's clock does not move:
        // its task is checked for the delay and run as the Timer's thread would run it.
        TimerTask task = (TimerTask) field(field(pinPage(activity), "mTimerDialog"), "mTimerTask");
        long delay = task.scheduledExecutionTime() - System.currentTimeMillis();
        // The task is scheduled ten minutes out, 600000 ms. Time has passed since it was
        // scheduled, so anything above nine minutes is accepted.
        assertTrue("delay " + delay, delay > 540000 && delay <= 600000);
        // Run on a thread of its own, as the Timer would, and joined so the dialog is posted
        // before the wait starts.
        Thread timer = new Thread(task);
        timer.start();
        timer.join();
        host.waitFor("timer dialog", () -> dialog() != null && dialog().isShowing());
        assertEquals(activity.getString(R.string.timer_dialog_title), shadowOf(dialog()).getTitle().toString());

        // OK must join the access point again, which shows as a different last-enabled network id.
        int network = shadowOf(host.wifi).getLastEnabledNetwork().first;
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        host.waitFor("the access point joined again",
                () -> shadowOf(host.wifi).getLastEnabledNetwork().first != network);
        assertFalse(activity.isFinishing());
    }

    private static Fragment pinPage(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.linear_layout_holder);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass is
        // not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
