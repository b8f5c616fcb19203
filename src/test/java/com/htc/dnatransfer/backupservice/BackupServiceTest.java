/*
 * Checks BackupService's per-package timeout with a calendar provider whose query blocks. The test
 * grants the service's open-file permission, registers HangingProvider under the calendar
 * authority, and starts a backup of the calendar package followed by "@pm@". It waits until the
 * query is really blocked, then advances the main looper clock by 11 minutes so the service's
 * timeout can fire. It then polls for two completion callbacks: the calendar one with a null URI
 * and the "@pm@" one with a file URI. The static latches are shared with the provider; RELEASE is
 * opened in finally, so the blocked query thread always returns, even when an assertion fails.
 */
package com.htc.dnatransfer.backupservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.htc.dnatransfer.backupservice.aidl.IBackupCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric supplies the Android framework and the main looper this test controls.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupServiceTest {

    /** A calendar provider whose query does not come back until released. */
    public static class HangingProvider extends TableProvider {
        /**
         * Counted down once the query has started, so the test advances the clock only after the
         * agent is really stuck.
         */
        static final CountDownLatch QUERIED = new CountDownLatch(1);
        /**
         * Held closed until the test's finally block, so the query blocks for the whole test.
         */
        static final CountDownLatch RELEASE = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            QUERIED.countDown();
            try {
                RELEASE.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it, and the query then returns
                // null.
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    /** An agent that hangs times out: its package is reported failed and the next package still runs. */
    @Test
    public void hangingAgentTimesOutAndTheNextPackageRuns() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.htc.backupservice.PERMISSION_OPEN_FILE");
        Robolectric.setupContentProvider(HangingProvider.class, "com.android.calendar");
        BackupService service = Robolectric.buildService(BackupService.class).create().get();
        // Synchronized because callbacks arrive on service threads while the test thread reads the
        // list.
        List<String> completed = Collections.synchronizedList(new ArrayList<>());
        try {
            service.backup(new ArrayList<>(Arrays.asList("com.htc.calendar", "@pm@")), new IBackupCallback.Stub() {
                @Override
                public void onCompleted(String uri, String packageName) {
                    completed.add(packageName + " " + uri);
                }
            });
            assertTrue(HangingProvider.QUERIED.await(10, TimeUnit.SECONDS));
            // The clock moves only after QUERIED fires. Moving it earlier could let a timeout pass
            // before the agent started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
            long deadline = System.currentTimeMillis() + 10000;
            // Polls with a 10-second wall-clock deadline, because completions are posted from
            // other threads after the timeout.
            while (completed.size() < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertEquals(completed.toString(), 2, completed.size());
            // The timed-out package is reported first and with a null URI, which marks it failed.
            assertEquals("com.htc.calendar null", completed.get(0));
            assertTrue(completed.get(1), completed.get(1).startsWith("@pm@ file://"));
        } finally {
            HangingProvider.RELEASE.countDown();
        }
    }
}
