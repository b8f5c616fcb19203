/*
 * Checks that building the browser and message backup agents still leaves AgentUtils naming each
 * package with its own string resource.
 */
package com.htc.dnatransfer.legacy.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.htc.dnatransfer.backupservice.agent.BrowserBackupAgent;
import com.htc.dnatransfer.backupservice.agent.message.MessageBackupAgent;
import com.htc.dnatransfer.legacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgentUtilsTest {

    /** Once BackupService has built both adapters, each still names its own entry. */
    @Test
    public void browserAndMessagesKeepTheirNamesAfterTheAdaptersAreBuilt() {
        Application app = RuntimeEnvironment.getApplication();
        // Both agents are built only for their side effects; the instances are dropped at once.
        new BrowserBackupAgent();
        new MessageBackupAgent();

        // The expected names come from the app's resources, so the check does not depend on the
        // text or the locale.
        assertEquals(app.getString(R.string.agent_name_bookmarks), AgentUtils.getAgentName(app, "com.android.browser"));
        assertEquals(app.getString(R.string.agent_name_messages), AgentUtils.getAgentName(app, "com.android.mms"));
    }
}
