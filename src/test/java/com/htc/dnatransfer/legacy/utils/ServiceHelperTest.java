/*
 * Runs ServiceHelper and ServiceHelperCS against a component that Robolectric refuses to bind, and
 * requires getService to throw twice in a row without blocking.
 */
package com.htc.dnatransfer.legacy.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.htc.dnatransfer.backupservice.BackupService;
import com.htc.dnatransfer.legacy.BackupRestoreService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A bind that the system refuses: each getService asks again and throws, none waits for a service that never comes. */
@RunWith(RobolectricTestRunner.class)
public class ServiceHelperTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void sessionHelperAsksAgainAfterARefusedBind() throws Exception {
        // From here on, Robolectric's bindService returns false for this component.
        shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, BackupRestoreService.class));
        ServiceHelper helper = new ServiceHelper(mApp);
        assertRefusedTwice(helper::getService);
    }

    @Test
    public void backupHelperAsksAgainAfterARefusedBind() throws Exception {
        shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, BackupService.class));
        ServiceHelperCS helper = new ServiceHelperCS(mApp);
        assertRefusedTwice(helper::getService);
    }

    /**
     * getService's result is dropped; the checks only cover whether it throws and whether it
     * returns at all.
     */
    private static void assertRefusedTwice(Runnable getService) throws InterruptedException {
        assertThrows(RuntimeException.class, getService::run);
        AtomicBoolean threw = new AtomicBoolean();
        // The second call runs on its own daemon thread with a five-second join. A call that waits
        // forever then fails the assertion below instead of hanging the run, and the stuck thread
        // cannot keep the JVM alive.
        Thread again = new Thread(() -> {
            try {
                getService.run();
            } catch (RuntimeException e) {
                threw.set(true);
            }
        });
        again.setDaemon(true);
        again.start();
        again.join(5000);
        assertFalse("the second call waits for the service", again.isAlive());
        // A second call that returns normally also fails here.
        assertTrue(threw.get());
    }
}
