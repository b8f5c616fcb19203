/*
 * Checks that both Wi-Fi checks in PhoneInfoUtil cope with a listed network whose info is null,
 * and that both answer false.
 */
package com.htc.dnatransfer.legacy.wifi;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class PhoneInfoUtilTest {

    /** A network that went away after the listing has no info left: it is passed over, no Wi-Fi is found. */
    @Test
    public void aNetworkGoneSinceTheListingIsPassedOver() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Clearing first leaves the one added network as the whole listing.
        shadowOf(connectivity).clearAllNetworks();
        // Network id 5 is listed with null NetworkInfo; a NullPointerException in either call
        // below would error the test.
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(5), null);

        assertFalse(PhoneInfoUtil.isWifiDataConnected(app));
        assertFalse(PhoneInfoUtil.isWifiDataConnectedforClient(app));
    }
}
