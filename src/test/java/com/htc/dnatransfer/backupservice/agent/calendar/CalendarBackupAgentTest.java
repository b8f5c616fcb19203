/*
 * Puts event rows in a fake calendar provider, backs up CalendarBackupAgent, and checks which
 * events become vCalendar text and the count entity written after it. A second test shows that a
 * provider lacking the deleted column makes the backup throw.
 */
package com.htc.dnatransfer.backupservice.agent.calendar;

import static com.htc.dnatransfer.backupservice.AgentRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import com.htc.dnatransfer.backupservice.AgentRunner;
import com.htc.dnatransfer.backupservice.TableProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CalendarBackupAgentTest {

    /** Writable local events, not synced or deleted ones, as vCalendar text, then their count. */
    @Test
    public void localEventsBecomeVCalendars() throws Exception {
        // All three rows share the same access level, so only account type and the deleted flag
        // decide. Standup is local and kept, Synced has another account type, and Gone is flagged
        // deleted.
        TableProvider.register("com.android.calendar").table(Uri.parse("content://com.android.calendar/events"),
                "title, description, eventLocation, dtstart, dtend, duration, rrule, account_type,"
                        + " calendar_access_level, deleted",
                new Object[] { "Standup", "Daily\nsync", "Room 1", 1704186000000L, null, "P900S", "FREQ=DAILY", "LOCAL", 700, 0 },
                new Object[] { "Synced", null, null, 1704186000000L, 1704189600000L, null, null, "com.google", 700, 0 },
                new Object[] { "Gone", null, null, 1704186000000L, 1704189600000L, null, null, "LOCAL", 700, 1 });

        Map<String, byte[]> out = AgentRunner.backup(new CalendarBackupAgent());

        // BackupAgentHelper writes under the helper's key prefix, which stays set for the count.
        assertEquals(Arrays.asList("Calendar_PC_Event:Calendar_PC_Event", "Calendar_PC_Event:amount_for_frisbee"),
                Arrays.asList(out.keySet().toArray()));
        // Standup has no dtend, so the expected DTEND, 15 minutes after DTSTART, matches its P900S
        // duration. Its two-line description is quoted-printable, with the newline written as =0A.
        assertEquals("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\nSUMMARY:Standup\r\n"
                + "DESCRIPTION;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Daily=0Async\r\nLOCATION:Room 1\r\n"
                + "DTSTART:20240102T090000Z\r\nDTEND:20240102T091500Z\r\nRRULE:FREQ=DAILY\r\n"
                + "END:VEVENT\r\nEND:VCALENDAR\r\n", text(out.get("Calendar_PC_Event:Calendar_PC_Event")));
        // The count is 1, the one event written, not the three rows the provider holds.
        assertEquals("1", text(out.get("Calendar_PC_Event:amount_for_frisbee")));
    }

    /** Events that cannot be read (the provider has no deleted column to filter on) fail the backup. */
    @Test
    public void unreadableEventsFailTheBackup() {
        TableProvider.register("com.android.calendar").table(Uri.parse("content://com.android.calendar/events"),
                "title, dtstart, account_type, calendar_access_level",
                new Object[] { "Standup", 1704186000000L, "LOCAL", 700 });

        // The error is expected to escape AgentRunner.backup, not to end in an empty or partial
        // backup.
        assertThrows(RuntimeException.class, () -> AgentRunner.backup(new CalendarBackupAgent()));
    }
}
