/*
 * Checks how PeopleBackupAgent turns contacts and calls into numbered entities. Raw contacts 1 (no
 * account), 2 (a synced account type) and 3 (deleted) are served with data rows for name, phone
 * and email, and the call log holds one missed call. Only contact 1 may become a vCard. The keys
 * are counts at index 0 for both kinds, then the items numbered from one shared index that
 * continues from contacts into calls. Missed calls map to TEL;MISSED, and the call's epoch millis
 * come out as a UTC timestamp.
 */
package com.htc.dnatransfer.backupservice.agent;

import static com.htc.dnatransfer.backupservice.AgentRunner.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.htc.dnatransfer.backupservice.AgentRunner;
import com.htc.dnatransfer.backupservice.TableProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

/**
 * Robolectric supplies the ContentResolver that both registered providers answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleBackupAgentTest {

    /** Local, undeleted contacts become vCards, then each call an entry; keys run on from one index. */
    @Test
    public void contactsAndCallsBecomeNumberedEntries() throws Exception {
        // Row 2 has an account type and row 3 is marked deleted, so only row 1's data should be
        // exported.
        TableProvider.register(ContactsContract.AUTHORITY)
                .table(ContactsContract.RawContacts.CONTENT_URI, "_id, account_type, deleted",
                        new Object[] { 1, null, 0 }, new Object[] { 2, "com.google", 0 }, new Object[] { 3, "local", 1 })
                .table(ContactsContract.Data.CONTENT_URI, "raw_contact_id, mimetype, data1, data2, data3",
                        new Object[] { 1, StructuredName.CONTENT_ITEM_TYPE, "Ann Lee", "Ann", "Lee" },
                        new Object[] { 1, Phone.CONTENT_ITEM_TYPE, "555-0100", Phone.TYPE_MOBILE, null },
                        new Object[] { 1, Email.CONTENT_ITEM_TYPE, "ann@example.com", Email.TYPE_HOME, null },
                        new Object[] { 2, StructuredName.CONTENT_ITEM_TYPE, "Bob Synced", "Bob", "Synced" });
        // One missed call with duration 0. Its timestamp is given in milliseconds and expected in
        // UTC form.
        TableProvider.register(CallLog.AUTHORITY).table(CallLog.Calls.CONTENT_URI, "number, type, date, duration",
                new Object[] { "555-0199", CallLog.Calls.MISSED_TYPE, 1704186000000L, 0 });

        Map<String, byte[]> out = AgentRunner.backup(new PeopleBackupAgent());

        // Both counts use index 0. The single contact then takes index 1 and the single call takes
        // index 2, so the numbering is shared across kinds.
        assertEquals(Arrays.asList("PhoneContacts_0", "PhoneCalls_0", "PhoneContacts_1", "PhoneCalls_2"),
                Arrays.asList(out.keySet().toArray()));
        assertEquals("1", text(out.get("PhoneContacts_0")));
        assertEquals("1", text(out.get("PhoneCalls_0")));
        // Lines end in CRLF, and the name, phone and email types map to N/FN, TEL;CELL and
        // EMAIL;HOME.
        assertEquals("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lee;Ann;;;\r\nFN:Ann Lee\r\nTEL;CELL:555-0100\r\n"
                + "EMAIL;HOME:ann@example.com\r\nEND:VCARD\r\n", text(out.get("PhoneContacts_1")));
        String call = text(out.get("PhoneCalls_2"));
        // contains, not equals, leaves the lines around these three fields unchecked.
        assertTrue(call, call.contains("TEL;MISSED:555-0199\r\nX-CALL-DATE:20240102T090000Z\r\nX-CALL-DURATION:0\r\n"));
    }
}
