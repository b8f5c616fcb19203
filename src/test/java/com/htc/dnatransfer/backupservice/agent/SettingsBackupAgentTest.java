/*
 * Fills the System, Secure and Global tables of a fake settings provider and runs the agent that
 * AutoSettingsBackupAgent hands out. It checks for one entity per named value, keyed by table and
 * name.
 */
package com.htc.dnatransfer.backupservice.agent;

import static com.htc.dnatransfer.backupservice.AgentRunner.text;
import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.htc.dnatransfer.backupservice.AgentRunner;
import com.htc.dnatransfer.backupservice.TableProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupAgentTest {

    /** The agent BackupService gets here (API 35) writes System, Secure and Global values by name. */
    @Test
    public void settingsTablesAreWrittenByName() throws Exception {
        // font_scale has a null value, and it is absent from the expected keys, so null values are
        // not written.
        TableProvider.register(Settings.AUTHORITY)
                .table(Settings.System.CONTENT_URI, "name, value", new Object[] { "screen_brightness", "120" },
                        new Object[] { "font_scale", null })
                .table(Settings.Secure.CONTENT_URI, "name, value", new Object[] { "location_mode", "3" })
                .table(Settings.Global.CONTENT_URI, "name, value", new Object[] { "auto_time", "1" });

        // The factory is used rather than a constructor, so the test covers whichever agent
        // getSettingsBackupAgent returns.
        Map<String, byte[]> out = AgentRunner.backup(AutoSettingsBackupAgent.getSettingsBackupAgent());

        // Each key is the lower-case table name, a slash, then the setting name. Keys follow table
        // order: system, secure, global.
        assertEquals(Arrays.asList("system/screen_brightness", "secure/location_mode", "global/auto_time"),
                Arrays.asList(out.keySet().toArray()));
        assertEquals("120", text(out.get("system/screen_brightness")));
        assertEquals("3", text(out.get("secure/location_mode")));
        assertEquals("1", text(out.get("global/auto_time")));
    }
}
