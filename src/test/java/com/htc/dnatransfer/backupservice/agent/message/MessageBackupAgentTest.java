/*
 * Backs up SMS and MMS rows from fake providers through the current message agent and two older
 * ones. For each, it decrypts the SMS entity with a key derived from that agent's password and
 * checks the pipe-separated text. The MMS list, its key and its IV are checked only for key order,
 * emptiness and length.
 */
package com.htc.dnatransfer.backupservice.agent.message;

import static com.htc.dnatransfer.backupservice.AgentRunner.text;
import static org.junit.Assert.assertEquals;

import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;

import com.htc.dnatransfer.backupservice.AgentRunner;
import com.htc.dnatransfer.backupservice.TableProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class MessageBackupAgentTest {

    /**
     * The SMS rows of real threads, encrypted with the key derived from the fixed password, plus the
     * (empty) MMS list, its random key and IV.
     */
    @Test
    public void smsRowsAreWrittenEncrypted() throws Exception {
        // Row 3 has thread_id 0 and does not appear in the decrypted text, so only rows of a
        // thread are written. Row 1's body holds a pipe and a newline to test escaping.
        TableProvider.register("sms").table(Sms.CONTENT_URI, "_id, thread_id, address, body, type",
                new Object[] { 1, 7, "555-0100", "hi | there\nbye", Sms.MESSAGE_TYPE_INBOX },
                new Object[] { 2, 8, "555-0101", "stuck", Sms.MESSAGE_TYPE_OUTBOX },
                new Object[] { 3, 0, "555-0102", "draft without thread", Sms.MESSAGE_TYPE_INBOX });
        // The MMS table has its columns but no rows, so MMS_BACKUP comes out empty.
        TableProvider.register("mms").table(Mms.CONTENT_URI,
                "_id, msg_box, m_id, date, date_sent, read, seen, resp_st, m_type, thread_id");

        Map<String, byte[]> out = AgentRunner.backup(new MessageBackupAgent());

        assertEquals(Arrays.asList("SMS_BACKUP", "MMS_BACKUP", "MMS_CRYPTO", "MMS_INITIAL_VECTOR"),
                Arrays.asList(out.keySet().toArray()));
        // Plain "AES" uses the provider's default mode and padding with no IV, which is how
        // SMS_BACKUP must be decrypted. The 192 below asks for a 192-bit key.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, MessageBackupAgentNew.deriveKeyInsecurely("BACKUP_PASSWORD_PLACEHOLDER", 192));
        // The first line names the columns, and fields are joined with |. A | inside a field
        // becomes \| and a newline becomes \n. The outbox row's type comes out as 5, Telephony's
        // failed type.
        assertEquals("_id|thread_id|address|body|type\n"
                + "1|7|555-0100|hi \\| there\\nbye|1\n"
                + "2|8|555-0101|stuck|5\n", text(cipher.doFinal(out.get("SMS_BACKUP"))));
        assertEquals("", text(out.get("MMS_BACKUP")));
        // 16 bytes is one AES block, the IV length an AES mode with an IV takes.
        assertEquals(16, out.get("MMS_INITIAL_VECTOR").length);
    }

    /** The older agents' SMS file: their 192-bit key comes from the password without the removed "Crypto" provider. */
    @Test
    public void olderAgentsEncryptSmsWithPasswordKey() throws Exception {
        TableProvider.register("sms").table(Sms.CONTENT_URI, "_id, body", new Object[] { 1, "hi" });
        Cipher cipher = Cipher.getInstance("AES");

        Map<String, byte[]> out = AgentRunner.backup(new com.htc.dnatransfer.backupservice.agent.MessageBackupAgent());
        // One Cipher is reused: each init resets it with the next agent's key, and every agent
        // writes the same two-column text.
        cipher.init(Cipher.DECRYPT_MODE, MessageBackupAgentNew.deriveKeyInsecurely("YOUR_PASSWORD", 192));
        assertEquals("_id|body\n1|hi\n", text(cipher.doFinal(out.get("SMS_BACKUP"))));

        out = AgentRunner.backup(new com.htc.dnatransfer.backupservice.wrapper.agent.message.MessageBackupAgent());
        cipher.init(Cipher.DECRYPT_MODE, MessageBackupAgentNew.deriveKeyInsecurely("PASSWORD_PLACEHOLDER", 192));
        assertEquals("_id|body\n1|hi\n", text(cipher.doFinal(out.get("SMS_BACKUP"))));
    }
}
