/*
 * Sets two default sounds in the system settings and backs up RingtoneBackupAgent through
 * AgentRunner. It then checks that each set sound comes out as one entity, keyed by its setting
 * name and holding the URI as text.
 */
package com.htc.dnatransfer.backupservice.agent;

import static com.htc.dnatransfer.backupservice.AgentRunner.text;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.provider.Settings;

import com.htc.dnatransfer.backupservice.AgentRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RingtoneBackupAgentTest {

    /** The default sounds that are set, as their URIs; an unset one is left out. */
    @Test
    public void defaultSoundsAreWrittenAsUris() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putString(resolver, Settings.System.RINGTONE, "content://media/internal/audio/media/12");
        Settings.System.putString(resolver, Settings.System.ALARM_ALERT, "content://media/internal/audio/media/30");

        Map<String, byte[]> out = AgentRunner.backup(new RingtoneBackupAgent());

        // Comparing as lists makes key order part of the expectation: ringtone first, then alarm,
        // and no other key.
        assertEquals(Arrays.asList(Settings.System.RINGTONE, Settings.System.ALARM_ALERT),
                Arrays.asList(out.keySet().toArray()));
        // The entity holds the URI string itself, read back through text, with nothing around it.
        assertEquals("content://media/internal/audio/media/12", text(out.get(Settings.System.RINGTONE)));
        assertEquals("content://media/internal/audio/media/30", text(out.get(Settings.System.ALARM_ALERT)));
    }
}
