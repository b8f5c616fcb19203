/*
 * Drives one BackupModule through two backups in a row against a real BackupService bound in this
 * process. A Session counts each isCanceled call as one completion. onCreate must return before
 * startBackup is called. Each startBackup then waits until the shared counter reaches its own
 * total. The module, the service and the counter carry over between the two backups, so the second
 * check passes only if the second package's callbacks alone take the count from one to two.
 */
package com.htc.dnatransfer.legacy.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.htc.dnatransfer.backupservice.BackupService;
import com.htc.dnatransfer.legacy.BackupRestoreService;
import com.htc.dnatransfer.legacy.IFrisbeeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupModuleTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /** How often the module reached "all callbacks in" (it then asks whether the session is canceled). */
    private final AtomicInteger mCompletions = new AtomicInteger();

    /** A second backup on the same module completes once its own packages have called back. */
    @Test
    public void aSecondBackupCompletesOnItsOwnCallbacks() throws Exception {
        shadowOf(mApp).grantPermissions("com.htc.backupservice.PERMISSION_OPEN_FILE");
        BackupService backupService = Robolectric.buildService(BackupService.class).create().get();
        // Robolectric answers any bind for this intent with the live service's binder, so the
        // module reaches BackupService in this process rather than waiting on a bind that never
        // connects.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, BackupService.class),
                new ComponentName(mApp, BackupService.class), backupService.onBind(null));
        BackupModule module = new BackupModule();
        // onCreate runs on its own thread while this loop idles the main looper every 10 ms.
        // Anything onCreate waits for that Robolectric posts to the main looper, such as a service
        // connection, can therefore still arrive. The loop ends once onCreate returns.
        Thread create = new Thread(() -> module.onCreate(new Session()));
        create.start();
        while (create.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        module.startBackup(new ArrayList<>(Collections.singletonList("com.example.first")));
        awaitCompletions(1);
        module.startBackup(new ArrayList<>(Collections.singletonList("com.example.second")));
        awaitCompletions(2);
    }

    private void awaitCompletions(int count) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about five seconds, then demands the exact count, so
        // both a missing callback and an extra isCanceled call fail.
        for (int i = 0; i < 500 && mCompletions.get() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(count, mCompletions.get());
    }

    private class Session implements IFrisbeeService {
        @Override public void connectToNext() {}
        @Override public void connectToWifiAp() {}
        @Override public void connectToWifiAp(String wifiName) {}
        @Override public <T> T getModule(Class<T> cls) { return null; }
        @Override public String getServerModel() { return null; }
        @Override public BackupRestoreService.State getState() { return null; }
        /**
         * Counts each call, then always reports the session as canceled.
         */
        @Override public boolean isCanceled() { mCompletions.incrementAndGet(); return true; }
        @Override public void handleError(BackupRestoreService.ErrorState errorState) {}
        @Override public void onRemoteRestoreFinished() {}
        @Override public void onRemoteCanceled() {}
        @Override public Context getAppContext() { return mApp; }
    }
}
