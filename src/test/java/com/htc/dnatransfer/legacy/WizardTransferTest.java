package com.htc.dnatransfer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Choose what to send and transfer it to the end, against the receiving-phone stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WizardTransferTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private MainActivity connectAndSelect(String... receiverApps) throws Exception {
        host.startReceiver(receiverApps);
        MainActivity activity = host.start();
        activity.findViewById(R.id.btn_next).performClick();
        host.waitFor("connected", () -> Host.nextEnabled(activity));
        activity.findViewById(R.id.btn_next).performClick();
        host.waitFor("select page with its estimate", () -> activity.findViewById(R.id.estimate) != null
                && activity.findViewById(R.id.estimate).getVisibility() == View.VISIBLE && Host.nextEnabled(activity));
        return activity;
    }

    @Test
    public void transferRunsToTheEnd() throws Exception {
        MainActivity activity = connectAndSelect("com.htc.calendar", "com.android.providers.settings", "com.not.here");
        ListView list = (ListView) activity.findViewById(R.id.container);
        assertEquals(2, list.getAdapter().getCount());
        activity.findViewById(R.id.btn_next).performClick();
        host.waitFor("done", () -> host.phone.isFinished());
        assertTrue(host.phone.getReceived().containsKey("com.htc.calendar"));
    }
}
