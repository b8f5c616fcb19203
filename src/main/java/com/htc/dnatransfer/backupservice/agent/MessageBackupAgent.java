/*
 * Exports the device's SMS table as a pipe-delimited text file, AES-encrypted in the cache dir,
 * then hands that whole file to the backup stream as one entity. onBackup clears the temp file and
 * runs prepareBackupFile, which calls backup. backup gets a cipher from getCipherMethod, queries
 * the SMS provider, and writes a header line via writeSchema and one line per row via
 * writeMessage. Only after every stream is closed is the file complete, so onBackup reads it back
 * into memory afterwards, writes it out and deletes it. The key depends on the SDK level, so
 * decryption must take the same key branch.
 */
package com.htc.dnatransfer.backupservice.agent;

import android.app.backup.BackupDataOutput;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony;
import android.util.Base64;

import com.google.android.mms.util.SqliteWrapper;
import com.htc.dnatransfer.backupservice.HtcBackupAgent;
import com.htc.dnatransfer.backupservice.agent.message.MessageBackupAgentNew;
import com.htc.dnatransfer.legacy.R;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class MessageBackupAgent extends HtcBackupAgent {
    static final String DNA_SMS_BACKUP_KEY = "SMS_BACKUP";
    /**
     * Written in place of a column whose cursor value is null, so that null stays distinct from an
     * empty string in the text format.
     */
    static final String NULL_VALUE_HACK    = "#null#";
    static final String BACKUP_FILE_NAME   = "DNASMSBACKUP";
    static final String RESTO_FILE_NAME    = "DNASMSRESTO";

    public static final String PACKAGE_NAME = "com.android.mms";

    static final String LOG_TAG = MessageBackupAgent.class.getSimpleName();

    /**
     * Seeds the key generator on the middle SDK branch and feeds the key derivation on the newest
     * one.
     */
    private static final String PASSWORD = "YOUR_PASSWORD";

    /**
     * Builds the encrypted SMS backup file in the cache dir and writes its content
     * to the backup data stream as a single entity.
     */
    @Override
    public synchronized void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        LogUtil.d(LOG_TAG, "DNA Message Backup start");
        // Removes any file left by an earlier run; the finally block deletes it again, so the file
        // exists only during this call.
        deleteTempFile(MessageBackupAgent.BACKUP_FILE_NAME);
        // On false no entity is written and the method returns normally, so the backup carries no
        // SMS data.
        boolean backupSuccuss = prepareBackupFile();
        if (!backupSuccuss) {
            LogUtil.d(LOG_TAG, "backup failed");
            return;
        }
        LogUtil.d(LOG_TAG, "DNA Message Backup file constructed");

        FileInputStream fin = null;
        try {
            ByteArrayOutputStream baos = null;
            try {
                fin = new FileInputStream(getCacheDir() + "/"
                        + MessageBackupAgent.BACKUP_FILE_NAME);
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                long total = 0;
                // The whole file is buffered because the entity header below must state the byte
                // count before any data is written.
                for (int count; (count = fin.read(buffer)) != -1; total += count) {
                    baos.write(buffer, 0, count);
                }
                final byte[] bytes = baos.toByteArray();

                // The header length must equal the count passed to writeEntityData, so both use
                // the same array.
                data.writeEntityHeader(MessageBackupAgent.DNA_SMS_BACKUP_KEY, bytes.length);
                data.writeEntityData(bytes, bytes.length);
                LogUtil.d(LOG_TAG, "backup data size = " + bytes.length);
            } catch (Exception e) {
                LogUtil.e(LOG_TAG, e.getMessage(), e);
                // Rethrowing as IOException reports the failure to the caller, and the finally
                // block still closes the stream and deletes the temp file.
                throw new IOException(e);
            }

        } finally {
            MessageBackupAgent.closeFileStream(fin);
            deleteTempFile(MessageBackupAgent.BACKUP_FILE_NAME);
            LogUtil.d(LOG_TAG, "DNA Message Backup End");
        }
    }

    /*
     * prepare message backup file in cache dir
     */
    private boolean prepareBackupFile() {
        boolean backupSuccess = false;
        try {
            // Any exception from backup, including a runtime one from the query or writing, is
            // printed and turned into false.
            backupSuccess = backup();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return backupSuccess;
    }

    boolean backup() throws IOException {
        boolean backupSuccess = false;
        OutputStream outstream = null;
        FileOutputStream fileOut = null;
        Cipher cipher = null;

        try {
            // Any failure in building the cipher or opening the file returns false before the SMS
            // provider is queried.
            cipher = getCipherMethod(true);
            fileOut = new FileOutputStream(getCacheDir() + "/"
                    + MessageBackupAgent.BACKUP_FILE_NAME);
            outstream = new CipherOutputStream(fileOut, cipher);
        } catch (Exception e) {
            LogUtil.e(LOG_TAG, e.getMessage(), e);
            MessageBackupAgent.closeFileStream(outstream);
            MessageBackupAgent.closeFileStream(fileOut);
            return backupSuccess;
        }

        // Characters flow from this writer through the cipher stream into the file; the final
        // cipher block is written only when the chain is closed.
        Writer writer = new OutputStreamWriter(outstream);

        Uri.Builder builder = Telephony.Sms.CONTENT_URI.buildUpon();
        // The first query carries Backup=true; if it yields no rows, the plain SMS URI is queried
        // instead.
        builder.appendQueryParameter("Backup", "true");

        Cursor cursor = null;
        cursor = SqliteWrapper.query(this, getContentResolver(), builder.build(),
                null, null, null, null);

        if (cursor != null) {
            try {
                // Fall back to a plain query when the backup query returns nothing
                if (cursor.getCount() == 0) {
                    cursor.close();
                    cursor = SqliteWrapper.query(this, getContentResolver(), Telephony.Sms.CONTENT_URI,
                            null, null, null, null);
                }
            } catch (Exception e) {
            }
        }

        if (cursor != null) {
            try {
                writeSchema(writer, cursor);

                // Each row becomes one line whose fields follow the column order of the header
                // line.
                while (cursor.moveToNext()) {
                    writeMessage(writer, cursor);
                }
            } finally {
                // The check avoids closing a cursor that was already closed during the fallback.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                MessageBackupAgent.closeFileStream(writer);
                MessageBackupAgent.closeFileStream(outstream);
                MessageBackupAgent.closeFileStream(fileOut);
            }
            // Success is set only after the finally block has closed every stream; an exception
            // from writing propagates before this line.
            backupSuccess = true;
        } else {
            // Without a cursor nothing was written, and the method returns false.
            MessageBackupAgent.closeFileStream(writer);
            MessageBackupAgent.closeFileStream(fileOut);
        }
        return backupSuccess;
    }

    /**
     * Writes the column names joined by '|', for example "_id|address|body\n", which fixes the
     * meaning of each field in later lines.
     */
    private void writeSchema(Writer backupFileWriter, Cursor cursor) throws IOException {
        int numCols = 0;

        String[] colNames = cursor.getColumnNames();
        numCols = colNames.length;

        for (int i = 0; i < numCols; i++) {
            if (i != 0) {
                backupFileWriter.write('|');
            }
            backupFileWriter.write(colNames[i]);
        }

        backupFileWriter.write('\n');
    }

    private void writeMessage(Writer backupFileWriter, Cursor cursor) throws IOException {
        int numCols;
        numCols = cursor.getColumnCount();
        // getColumnIndex returns -1 for a missing column, which never equals a loop index, so
        // those rewrites are then skipped.
        final int idx_indexonsim = cursor.getColumnIndex("index_on_sim");
        final int idx_type = cursor.getColumnIndex("type");
        for (int i = 0; i < numCols; i++) {
            if ((i != 0)) {
                backupFileWriter.write('|');
            }
            String text = cursor.getString(i);
            if (null != text) {
                // Reset index_on_sim to -1 and store types 4 and 6 as type 5
                if (idx_indexonsim == i) {
                    text = "-1";
                } else if (idx_type == i) {
                    if (text.equals(String.valueOf(Telephony.Sms.MESSAGE_TYPE_OUTBOX)) || text.equals(String.valueOf(Telephony.Sms.MESSAGE_TYPE_QUEUED))) {
                        text = String.valueOf(Telephony.Sms.MESSAGE_TYPE_FAILED);
                    }
                }

                // Escape the column delimiter, single quotes and line breaks
                text = text.replace("|", "\\|");
                text = text.replace("\'", "\\'");
                text = text.replace("\r", "\\r");
                text = text.replace("\n", "\\n");
                // After escaping, a body such as "a|b" plus a newline plus "c" is written as
                // a\|b\nc with a literal backslash, so each message stays on one line and fields
                // split only on unescaped '|'.
                backupFileWriter.write(text);
            } else {
                // Every null column becomes the marker, so each line keeps the same field count as
                // the header.
                backupFileWriter.write(MessageBackupAgent.NULL_VALUE_HACK);
            }
        }

        backupFileWriter.write('\n');
    }

    /*
     * Get cipher method
     */
    private Cipher getCipherMethod(boolean isEncryption) {
        // On any exception the method logs it and returns null.
        Cipher cipher = null;

        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            Key key = null;

            // The key source is picked by SDK level: a decoded fixed key, a password-seeded
            // generator, or a key derived from the password.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO) {
                String keyString = "YOUR_BASE64_AES_KEY";
                byte[] raw = Base64.decode(keyString, Base64.DEFAULT);
                key = new SecretKeySpec(raw, 0, raw.length, "AES");
            } else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // On these levels the password-seeded generator yields the same key on every run,
                // which is what allows the file to be decrypted later.
                SecureRandom random = new SecureRandom(PASSWORD.getBytes());
                generator.init(random);
                key = generator.generateKey();
            } else {
                // The 192-bit key (the generator's default) that the password-seeded SHA1PRNG of the
                // "Crypto" provider gave; that provider is gone from the platform, so derive the same bytes
                key = MessageBackupAgentNew.deriveKeyInsecurely(PASSWORD, 192);
            }

            // "AES" without mode or padding uses the provider's default transformation, so
            // decryption must request the same string.
            cipher = Cipher.getInstance("AES");
            // This class only calls the method with true.
            if (isEncryption) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, key);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(LOG_TAG, e.getMessage(), e);
        }

        return cipher;
    }

    private void deleteTempFile(String fileName) {
        // Builds the path the same way onBackup and backup do, as the cache dir plus the file
        // name.
        File file = new File(getCacheDir() + "/" + fileName);
        if (file.exists()) {
            // The result of delete is ignored, so a file that cannot be removed leaves no trace in
            // the log.
            file.delete();
        }
    }

    /**
     * Each closeFileStream overload ignores null, and on an IOException prints it without
     * rethrowing, so it can run in finally blocks without hiding an earlier exception.
     */
    public static void closeFileStream(Reader instream) {
        if (null != instream) {
            try {
                instream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeFileStream(Writer outstream) {
        if (null != outstream) {
            try {
                outstream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeFileStream(InputStream instream) {
        if (null != instream) {
            try {
                instream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void closeFileStream(OutputStream outstream) {
        if (null != outstream) {
            try {
                outstream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getAgentType() {
        // Reports the AGENT_UI_PROGRESS constant from HtcBackupAgent as this agent's type.
        return AGENT_UI_PROGRESS;
    }

    @Override
    public int getAgentStringRes() {
        return R.string.nn_messages;
    }

    @Override
    public String getAgentPackageName() {
        // Returns the messaging app package named by PACKAGE_NAME.
        return PACKAGE_NAME;
    }
}
