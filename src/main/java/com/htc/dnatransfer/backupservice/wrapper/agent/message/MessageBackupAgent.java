/*
 * Backs up the device's SMS and MMS stores into one backup data stream. onBackup runs backupMms
 * first, unless the remote version is "5.0" or "5.5". That step loads each inbox or sent MMS PDU,
 * re-encodes it, and writes an encrypted .pdu file and an encrypted XML metadata file per message
 * into a folder on external storage, recording their paths in mMmsList. Next, backup writes every
 * SMS row as pipe-separated text into a cache file through an AES cipher stream. When both steps
 * succeed, four entities follow in this order: the SMS file bytes, the newline-joined MMS path
 * list, the random MMS password and the IV.
 */
package com.htc.dnatransfer.backupservice.wrapper.agent.message;

import android.app.backup.BackupDataOutput;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Mms.Addr;
import android.provider.Telephony.Sms;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.util.SqliteWrapper;
import com.google.android.mmslib.util.InsecureSHA1PRNGKeyDerivator;
import com.htc.dnatransfer.backupservice.HtcBackupAgent;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigInteger;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlSerializer;

/**
 * Implements the base agent's hooks. onBackup produces the data, getEstimateSize sizes it, and the
 * remaining overrides are constant descriptors.
 */
public class MessageBackupAgent extends HtcBackupAgent {

    static final String LOG_TAG = MessageBackupAgent.class.getSimpleName();

    public static final String PACKAGE_NAME = "com.android.mms";

    /**
     * Entity keys that onBackup writes, in this order: SMS data, MMS path list, MMS password, IV.
     */
    static final String DNA_SMS_BACKUP_KEY = "SMS_BACKUP";
    static final String DNA_MMS_BACKUP_KEY = "MMS_BACKUP";
    static final String DNA_MMS_CRYPTO_KEY = "MMS_CRYPTO";
    static final String DNA_MMS_INITIAL_VECTOR_KEY = "MMS_INITIAL_VECTOR";
    /**
     * Name of the encrypted SMS text file in the cache directory. It is deleted both before and
     * after each onBackup run.
     */
    static final String BACKUP_FILE_NAME = "DNASMSBACKUP";
    static final String RESTO_FILE_NAME = "DNASMSRESTO";
    /**
     * Folder created under the Downloads directory of external storage. It holds the per-message
     * .pdu and .xml files.
     */
    static final String BACKUP_MMS_FILE_NAME = ".HTCDNAMMSBACKUP";
    /**
     * Written in place of a null column, so that a null stays distinguishable from an empty string
     * in the SMS text.
     */
    static final String NULL_VALUE_HACK = "#null#";

    /**
     * Indexes into the projection built in backupMms. They must follow its order: index 0 is _ID
     * and index 19, the last of the 20 entries, is CONTENT_TYPE.
     */
    private static int COLUMN_ID = 0;
    private static int COLUMN_BOX_ID = 1;
    private static int COLUMN_MSG_ID = 2;
    private static int COLUMN_DATE = 3;
    private static int COLUMN_READ = 4;
    private static int COLUMN_SEEN = 5;
    private static int COLUMN_RESP_ST = 6;
    private static int COLUMN_MMS_VERSION = 7;
    private static int COLUMN_TRANSACTION_ID = 8;
    private static int COLUMN_READ_STATUS = 9;
    private static int COLUMN_STATUS = 10;
    private static int COLUMN_REPORT_ALLOWED = 11;
    private static int COLUMN_PRIORITY = 12;
    private static int COLUMN_DELIVERY_REPORT = 13;
    private static int COLUMN_READ_REPORT = 14;
    private static int COLUMN_SUBJECT = 15;
    private static int COLUMN_MESSAGE_CLASS = 16;
    private static int COLUMN_EXPIRY = 17;
    private static int COLUMN_DELIVERY_TIME = 18;
    private static int COLUMN_CONTENT_TYPE = 19;
    /**
     * Key size in bits. Dividing by 8 gives the 24 bytes passed to deriveInsecureKey, so the
     * derived AES keys are 192-bit.
     */
    public static int ANDROID_L_KEY_GENERATOR_KEYSIZE = 192;

    /**
     * Resolved once, when the agent object is built. getMmsBackupFiles looks the storage path up
     * again each time it is called.
     */
    private final String mBackupMmsPath = getExternalStoragePath() + File.separator + BACKUP_MMS_FILE_NAME;
    /**
     * The SMS and MMS counters are summed for every updateProgress call. The numerator and the
     * denominator therefore span both phases.
     */
    private int mTotalSmsCounts = 0;
    private int mSuccessSmsCounts = 0;
    private int mTotalMmsCounts = 0 ;
    private int mSuccessMmsCounts = 0;
    private final String SUFFIX_PDU = ".pdu";
    private final String SUFFIX_XML = ".xml";
    /**
     * Two paths per message, the .pdu and then the .xml. onBackup joins them with newlines into
     * the MMS_BACKUP entity.
     */
    private ArrayList<String> mMmsList = new ArrayList<String>();
    /**
     * Replaced by a fresh random base-36 string at the start of each backupMms run. Every MMS file
     * of the run is encrypted with it, and it is written as the MMS_CRYPTO entity.
     */
    private String MMS_CRYPTO_KEY = "";
    /**
     * 16 bytes, the AES block size, as the CBC IV that encrypt uses. It is refilled by generateIv
     * and shared by all files of one run.
     */
    private byte[] mInitVector = new byte[16];
    /*
     * Headroom factor applied to the summed MMS part sizes. */
    private final double ESTIMATE_MMS_SIZE_BUFFER = 1.1;

    /*
     * Seed for the key that encrypts the SMS backup file
     */
    private final static String PASSWORD = "PASSWORD_PLACEHOLDER";

    /**
     * Backup the SMS messagingprovider.
     */
    @Override
    public synchronized void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        LogUtil.d(LOG_TAG, "DNA Message Backup start");

            // Drops any cache file left over from an earlier run before a new one is produced.
            deleteTempFile(BACKUP_FILE_NAME);

            // The "Backup=true" query parameter is sent to the SMS provider. If that query yields
            // no rows, backup re-queries the plain Sms.CONTENT_URI.
            Uri.Builder builder = Sms.CONTENT_URI.buildUpon();
            builder.appendQueryParameter("Backup", "true");

            Cursor cursor = SqliteWrapper.query(this, getContentResolver(), builder.build(),
                    null, null, null, null);
            // Set before the MMS phase, so the progress reported while MMS files are written
            // already includes the SMS total in its denominator.
            mTotalSmsCounts = cursor.getCount();

            // Starts as true, so skipping the MMS phase for a 5.0 or 5.5 remote does not block the
            // SMS entity.
            boolean backupMmsSuccess = true;
            // MMS is not backed up when the remote side runs Sense 5.0 or 5.5
            if (!getRemoteSenseVersion().equals("5.0") && !getRemoteSenseVersion().equals("5.5"))
                backupMmsSuccess = backupMms();

            // Any exception inside backup, checked or not, is turned into false by
            // prepareBackupFile.
            boolean backupSuccess = prepareBackupFile(cursor);

            // Nothing is written to data unless both phases succeeded. Otherwise only the log line
            // records which phase failed.
            if (backupSuccess && backupMmsSuccess) {
                LogUtil.d(LOG_TAG, "DNA Message Backup file constructed");
                FileInputStream fis = null;
                try {
                    // The whole encrypted file is read into memory because writeEntityHeader needs
                    // the exact byte count before the data.
                    fis = new FileInputStream(getCacheDir() + "/" + BACKUP_FILE_NAME);
                    ByteArrayOutputStream outstream = new ByteArrayOutputStream();
                    byte buf[] = new byte[4096];
                    int len;
                    long offset = 0;
                    while ((len = fis.read(buf)) != -1) {
                        outstream.write(buf, 0, len);
                        offset += len;
                    }

                    byte[] dataSms = outstream.toByteArray();

                    //write to sms backup agent
                    data.writeEntityHeader(DNA_SMS_BACKUP_KEY, dataSms.length);
                    data.writeEntityData(dataSms, dataSms.length);
                    LogUtil.d(LOG_TAG, "backup data size = " + dataSms.length);

                    /*
                     * For Mms */
                    setAccessList(mMmsList, true);
                    // For example, two messages give four lines: ".../0.pdu", ".../0.xml",
                    // ".../1.pdu", ".../1.xml". getBytes uses the platform default charset.
                    String dataMmsPath = TextUtils.join("\n", mMmsList);
                    byte[] dataRaw = dataMmsPath.getBytes();
                    data.writeEntityHeader(DNA_MMS_BACKUP_KEY, dataRaw.length);
                    data.writeEntityData(dataRaw, dataRaw.length);
                    //write to mms backup agent
                    byte[] dataKey = MMS_CRYPTO_KEY.getBytes();
                    data.writeEntityHeader(DNA_MMS_CRYPTO_KEY, dataKey.length);
                    data.writeEntityData(dataKey, dataKey.length);
                    //write to mms backup agent
                    data.writeEntityHeader(DNA_MMS_INITIAL_VECTOR_KEY, mInitVector.length);
                    data.writeEntityData(mInitVector, mInitVector.length);
                }
                catch (Exception e) {
                    LogUtil.e(LOG_TAG, e.getMessage(), e);
                    throw new IOException(e);
                }
                finally {
                    // Runs on success and on failure, so the cache file never outlives an onBackup
                    // call.
                    close(fis);
                    deleteTempFile(BACKUP_FILE_NAME);
                    LogUtil.d(LOG_TAG, "DNA Message Backup End");
                }
            }
            else {
                LogUtil.d(LOG_TAG, "backup failed, sms: " + backupSuccess + ", mms: " + backupMmsSuccess);
            }
    }

    /**
     * Collapses every exception from backup into a false result, so onBackup only sees a boolean.
     */
    private boolean prepareBackupFile(Cursor c) {
        boolean backupResult = false;
        try {
            backupResult = backup(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return backupResult;
    }

    /**
     * Returns false only when the cipher or the file cannot be set up, or when the run is
     * cancelled mid-loop. Otherwise it returns true, including when the cursor is null.
     */
    boolean backup(Cursor cursor) throws IOException {
        boolean backupSuccess = false;
        OutputStream encryStream = null;
        FileOutputStream outStream = null;
        try {
            Cipher cipher = getCipherMethod(true);
            outStream = new FileOutputStream(getCacheDir() + "/" + BACKUP_FILE_NAME);
            encryStream = new CipherOutputStream(outStream, cipher);
        } catch (Exception e) {
            // On a setup failure, whatever was opened is closed and false is returned before any
            // row is written.
            LogUtil.e(LOG_TAG, e.getMessage(), e);
            close(encryStream);
            close(outStream);
            return backupSuccess;
        }

        // The writer uses the platform default charset. Closing it flushes its buffer into the
        // cipher stream, and closing the cipher stream then writes the final padded block.
        final Writer out = new OutputStreamWriter(encryStream);

        if (cursor != null) {
            try {
                int backupMessageCounts = cursor.getCount();
                LogUtil.d(LOG_TAG, "SMS count = " + backupMessageCounts);
                // An empty result from the "Backup=true" query triggers a second query without the
                // parameter, and that cursor replaces the first.
                if (backupMessageCounts == 0) {
                    cursor.close();
                    cursor = SqliteWrapper.query(this, getContentResolver(), Sms.CONTENT_URI, null, null, null, null);
                }
            }catch(Exception e) {
                LogUtil.d(LOG_TAG, e.getMessage(), e);
            }

            if (cursor != null) {
                try {

                    // The header line of column names comes first, so each later row can be
                    // matched to columns by position.
                    writeSchema(out, cursor);

                    // Each row is counted after it is written. A cancel check follows every row
                    // and returns false, and the finally block still closes the cursor and the
                    // streams.
                    while (cursor.moveToNext()) {
                        writeMessage(out, cursor);
                        mSuccessSmsCounts++;
                        updateProgress(mSuccessMmsCounts+mSuccessSmsCounts, mTotalMmsCounts+mTotalSmsCounts);
                        if (isCanceled())
                            return false;
                    }
                } finally {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                    close(out);
                    close(encryStream);
                    close(outStream);
                }
            }
        }

        return true;
    }

    /**
     * Joins the column names with '|' and ends with a newline. For example, columns _id, address
     * and body give "_id|address|body\n".
     */
    private void writeSchema(Writer backupFileWriter, Cursor cursor) throws IOException {
        String[] names = cursor.getColumnNames();
        for (int i = 0; i < names.length; i++) {
            if (i != 0) {
                backupFileWriter.write('|');
            }
            backupFileWriter.write(names[i]);
        }
        backupFileWriter.write('\n');
    }

    /**
     * Writes one row as pipe-separated fields. Each '|', quote, CR and LF is backslash-escaped so
     * a row stays on a single line. For example, a body of "a|b" plus a newline plus "c" is
     * written as a\|b\nc.
     */
    private void writeMessage(Writer backupFileWriter, Cursor cursor) throws IOException {
        String msgString = null;
        String value = null;
        int count = cursor.getColumnCount();
        // getColumnIndex returns -1 for a missing column, so that rewrite never matches any i when
        // the column is absent.
        int idx_indexonsim = cursor.getColumnIndex("index_on_sim");
        int idx_type = cursor.getColumnIndex(Sms.TYPE);
        for (int i = 0; i < count; i++) {
            if (i != 0) {
                backupFileWriter.write('|');
            }

            value = cursor.getString(i);
            if (value != null) {
                // Any non-null index_on_sim is written as "-1".
                if (idx_indexonsim == i) {
                    value = "-1";
                }
                else if ((idx_type == i)
                        && (value.equals(String.valueOf(Sms.MESSAGE_TYPE_OUTBOX)) || (value.equals(String.valueOf(Sms.MESSAGE_TYPE_QUEUED))))) {
                    // Outbox and queued messages are stored with the failed type, so they are
                    // never written as pending to send.
                    value = String.valueOf(Sms.MESSAGE_TYPE_FAILED);
                }

                msgString = value.replace("|", "\\|").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
                backupFileWriter.write(msgString);
            }
            else
                backupFileWriter.write(MessageBackupAgent.NULL_VALUE_HACK);
        }
        backupFileWriter.write('\n');
    }

    /**
     * Returns null if any step throws, because the exception is only logged. The transformation
     * "AES" leaves the mode and padding to the provider's default.
     */
    private Cipher getCipherMethod(boolean encryptMode) {
        Cipher cipher = null;

        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");

            /*
             * The key source depends on the platform version
             */
            Key ks = null;
            // The key source is chosen by SDK level. Up to FROYO it is a fixed key decoded from a
            // Base64 constant. Up to JELLY_BEAN it is a KeyGenerator seeded with the PASSWORD
            // bytes. Later levels use the 24-byte derivation below.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO) {
                byte[] raw = Base64.decode("BASE64_KEY_PLACEHOLDER", Base64.DEFAULT);
                ks = new SecretKeySpec(raw, 0, raw.length, "AES");
            }
            else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // The only random source handed to the generator is built from the password bytes.
                SecureRandom secKeyRandom = new SecureRandom(PASSWORD.getBytes());
                kgen.init(secKeyRandom);
                ks = kgen.generateKey();
            }
            else {
                // The key of ANDROID_L_KEY_GENERATOR_KEYSIZE bits that the password-seeded SHA1PRNG of the
                // "Crypto" provider gave; that provider is gone from the platform, so derive the same bytes
                ks = new SecretKeySpec(InsecureSHA1PRNGKeyDerivator.deriveInsecureKey(PASSWORD.getBytes(),
                        ANDROID_L_KEY_GENERATOR_KEYSIZE / 8), "AES");
            }

            // The same key choice serves both modes, and encryptMode only selects which way the
            // cipher is initialised.
            cipher = Cipher.getInstance("AES");

            if (encryptMode)
                cipher.init(Cipher.ENCRYPT_MODE, ks);
            else
                cipher.init(Cipher.DECRYPT_MODE, ks);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(LOG_TAG, e.getMessage(), e);
        }
        return cipher;
    }

    /**
     * Resolves the name under the cache directory. A missing file is a no-op, and the result of
     * delete is ignored.
     */
    private void deleteTempFile(String fileName) {
        File f = new File(getCacheDir() + "/" + fileName);
        if (f.exists())
            f.delete();
    }

    @Override
    public long getEstimateSize(){
        LogUtil.d(LOG_TAG, "getEstimateSize start");
        long mmsSize = 0;
        // MMS is not backed up when the remote side runs Sense 5.0 or 5.5
        if (!getRemoteSenseVersion().equals("5.0") && !getRemoteSenseVersion().equals("5.5")) {
            Uri mmsTable = Uri.parse("content://mms/part");
            Cursor c = SqliteWrapper.query(this, getContentResolver(), mmsTable,
                    null, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    AssetFileDescriptor fd = null;
                    try {
                        // A part whose stream cannot be opened is logged and left out of the sum.
                        fd = getContentResolver().openAssetFileDescriptor(Uri.parse("content://mms/part/" + c.getInt(c.getColumnIndex("_id"))), "r");
                        mmsSize += fd.getLength();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fd != null) fd.close();
                        } catch (IOException e) {
                        }
                    }
                }
                c.close();
            }
            LogUtil.d(LOG_TAG, "getEstimateSize: " + mmsSize);
            // The compound assignment casts the product back to long. For example, 10,000,000
            // bytes becomes 11,000,000.
            mmsSize *= ESTIMATE_MMS_SIZE_BUFFER;
        }

        return mmsSize;
    }

    @Override
    public String getAgentPackageName() {
        return PACKAGE_NAME;
    }

    /**
     * True because the MMS .pdu and .xml files are written under the external storage Downloads
     * directory.
     */
    @Override
    public boolean needExternalStorage()
    {
        return true;
    }

    @Override
    public int getAgentStringRes() {
        return 2131099668;
    }

    @Override
    public int getAgentType() {
        return AGENT_UI_PROGRESS;
    }

    /**
     * Returns false on the first load or write failure. Cancellation ends the loop early and still
     * returns true, with only the files written so far listed.
     */
    private boolean backupMms() {

        SecureRandom random = new SecureRandom();
        // The password is a nonnegative 2048-bit random integer written in base 36, so it is at
        // most 397 characters long.
        MMS_CRYPTO_KEY = new BigInteger(2048, random).toString(36);

        Cursor mmsCursor = null;
        // The IV must be filled before any file is encrypted. It and the password stay fixed for
        // the rest of the run.
        generateIv();
        try {
            // Keeps inbox and sent messages and excludes notification-indication PDUs.
            String selection = "(" + Mms.MESSAGE_BOX + " = ? OR " + Mms.MESSAGE_BOX + " = ? ) AND "
                    + Mms.MESSAGE_TYPE + " != ?";
            String[] selectionArgs = { String.valueOf(Mms.MESSAGE_BOX_INBOX), String.valueOf(Mms.MESSAGE_BOX_SENT),
                    String.valueOf(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND) };

            ContentResolver resolver = getContentResolver();
            // The order of this projection fixes the COLUMN_* indexes used here and in
            // BackupInfo.parse.
            String[] mms_backup_Projection = new String[] { Mms._ID, Mms.MESSAGE_BOX, Mms.MESSAGE_ID, Mms.DATE, Mms.READ,
                    Mms.SEEN, Mms.RESPONSE_STATUS, Mms.MMS_VERSION, Mms.TRANSACTION_ID, Mms.READ_STATUS, Mms.STATUS,
                    Mms.REPORT_ALLOWED, Mms.PRIORITY, Mms.DELIVERY_REPORT, Mms.READ_REPORT, Mms.SUBJECT,
                    Mms.MESSAGE_CLASS, Mms.EXPIRY, Mms.DELIVERY_TIME, Mms.CONTENT_TYPE };

            Uri.Builder builder = Mms.CONTENT_URI.buildUpon();
            Uri contentUri = builder.build();
            // Sorting by ascending _ID makes the cursor position, and so each file name, follow
            // message id order.
            mmsCursor = resolver.query(contentUri, mms_backup_Projection, selection, selectionArgs, Mms._ID + " ASC");

            mTotalMmsCounts = mmsCursor.getCount();

            while (mmsCursor.moveToNext() && !isCanceled()) {
                try {
                    String msgId = String.valueOf(mmsCursor.getInt(COLUMN_ID));

                    // Loads the full stored PDU, headers and parts, for this message row.
                    GenericPdu pdu = PduPersister.getPduPersister(this).load(
                            Uri.withAppendedPath(Mms.CONTENT_URI, msgId));

                    int type = pdu.getMessageType();
                    byte[] pduByte = null;
                    BackupInfo info = null;
                    LogUtil.d(LOG_TAG, "MessageType: " + type);
                    // These types get their headers composed from the Mms cursor
                    switch (type) {
                    case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                    case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
                    case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND:
                        // PduComposer here is this package's class, distinct from the library
                        // composer used in the default branch, and it alone receives the
                        // BackupInfo header map.
                        info = new BackupInfo(this, mmsCursor, true);
                        pduByte = new PduComposer(this, pdu, info).make();
                        break;
                    default:
                        info = new BackupInfo(this, mmsCursor, false);
                        pduByte = new com.google.android.mms.pdu.PduComposer(this, pdu).make();
                    }

                    LogUtil.d(LOG_TAG, "cursor position: " + mmsCursor.getPosition() + " _id=" + msgId
                            + " backupinfo:threadid=" + " boxid=" + info.boxId
                            + " msgid=" + info.msgId
                            + " date=" + info.date + " dateSent=" + info.dateSent
                            + " read=" + info.read + " seen=" + info.seen
                            + "info.respSt = " + info.respSt);

                    // A null result is only logged, and the loop goes on to write files.
                    if (pduByte == null) {
                        LogUtil.d(LOG_TAG, "pdusize  =  0");
                    }
                    // Files are named by cursor position, not by _id. For example, the third row
                    // gives "2.pdu" and "2.xml".
                    File[] files = getMmsBackupFiles(mmsCursor.getPosition());

                    for (File backup : files) {
                        ContentValues values = new ContentValues();
                        values.put("path", backup.getPath());
                        mMmsList.add(backup.getPath());
                    }

                    // The first failed write aborts the whole MMS phase. Because of the
                    // short-circuit, the XML file is not attempted when the PDU write fails.
                    if (!writePduToFile(pduByte, files[0]) || !writeXmlInfoToFile(info, files[1])) {
                        return false;
                    }
                    mSuccessMmsCounts++;
                    updateProgress(mSuccessSmsCounts + mSuccessMmsCounts, mTotalSmsCounts + mTotalMmsCounts);
                } catch (MmsException e) {
                    LogUtil.d(LOG_TAG, "loading pdu failed");
                    e.printStackTrace();
                    return false;
                }
            }
        } catch (Exception e) {
            // Any other exception, such as the RuntimeException from getMmsBackupFiles, deletes
            // the backup folder's files before returning false.
            deleteMmsTempFile(mBackupMmsPath);
            e.printStackTrace();
            return false;
        } finally {
            if (mmsCursor != null)
                mmsCursor.close();
        }

        return true;
    }

    /**
     * Fills all 16 bytes of mInitVector in place. If SHA1PRNG is unavailable, the array keeps its
     * earlier contents.
     */
    private void generateIv() {
        try {
            SecureRandom iv_random = SecureRandom.getInstance("SHA1PRNG");
            iv_random.nextBytes(mInitVector);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the backup folder when it is missing and throws if that fails. Index 0 is the .pdu
     * file and index 1 the .xml file, the order that backupMms relies on.
     */
    private File[] getMmsBackupFiles(int rowID) {
        File[] ret = new File[2];
        File dir = new File(getExternalStoragePath() + File.separator + BACKUP_MMS_FILE_NAME);
        if (!dir.exists() || !dir.isDirectory()) {
            if (!dir.mkdirs()) {
                throw new RuntimeException("mms-backup can not create the directory or file.");
            }
        }
        ret[0] = new File(dir, rowID + SUFFIX_PDU);
        ret[1] = new File(dir, rowID + SUFFIX_XML);
        return ret;
    }
    /**
     * Holds one message's metadata for the XML file. For the composed types, it also holds a PDU
     * header map keyed by PduHeaders constants.
     */
    class BackupInfo {
        int boxId = -1;
        String msgId = "";
        int date = -1;
        /**
         * parse never assigns dateSent or date2, so the XML carries these defaults.
         */
        int dateSent = 0;
        int read = -1;
        int seen = -1;
        int respSt = 0;
        int date2 = -1;

        /**
         * Leaves every field at its default and the header map empty.
         */
        public BackupInfo() {
        }

        public BackupInfo(Context context, Cursor pduCursor, boolean needComposeHeader) {
            parse(context, pduCursor, needComposeHeader);
        }

        int version = -1;
        String txId = "";
        int readStatus = -1;
        int status = -1;
        int reportAllowed = -1;
        int priority = -1;
        int deliveryReport = -1;
        int readReport = -1;
        String subject;
        String messageClass;
        int expiry;
        int deliveryTime;

        /**
         * The values mix byte[], Integer, Long, String, EncodedStringValue and ArrayList depending
         * on the key, so every reader must cast for the key it reads.
         */
        HashMap<Integer, Object> mPduHeaderMap = new HashMap<Integer, Object>();

        /**
         * The basic fields are always read. The header map and the address query run only when
         * needComposeHeader is true.
         */
        private void parse(Context context, Cursor pduCursor, boolean needComposeHeader) {
            boxId = pduCursor.getInt(COLUMN_BOX_ID);
            msgId = pduCursor.getString(COLUMN_MSG_ID);
            date = pduCursor.getInt(COLUMN_DATE);
            read = pduCursor.getInt(COLUMN_READ);
            seen = pduCursor.getInt(COLUMN_SEEN);
            respSt = pduCursor.getInt(COLUMN_RESP_ST);

            if (needComposeHeader) {
                String subject = pduCursor.getString(COLUMN_SUBJECT);
                version = pduCursor.getInt(COLUMN_MMS_VERSION);

                // String columns are stored as ISO-8859-1 bytes, and a null column stays a null
                // map value.
                mPduHeaderMap.put(PduHeaders.TRANSACTION_ID,
                        getBytes(pduCursor.getString(COLUMN_TRANSACTION_ID)));

                mPduHeaderMap.put(PduHeaders.MESSAGE_ID, getBytes(pduCursor.getString(COLUMN_MSG_ID)));
                mPduHeaderMap.put(PduHeaders.READ_STATUS,
                        pduCursor.getInt(COLUMN_READ_STATUS));
                mPduHeaderMap.put(PduHeaders.STATUS,
                        pduCursor.getInt(COLUMN_STATUS));

                mPduHeaderMap.put(PduHeaders.REPORT_ALLOWED,
                        pduCursor.getInt(COLUMN_REPORT_ALLOWED));
                mPduHeaderMap.put(PduHeaders.PRIORITY,
                        pduCursor.getInt(COLUMN_PRIORITY));
                mPduHeaderMap.put(PduHeaders.DELIVERY_REPORT,
                        pduCursor.getInt(COLUMN_DELIVERY_REPORT));
                mPduHeaderMap.put(PduHeaders.READ_REPORT,
                        pduCursor.getInt(COLUMN_READ_REPORT));

                // A SUBJECT entry is added only when the column is non-null, so the key can be
                // absent.
                if (subject != null) {
                    mPduHeaderMap.put(PduHeaders.SUBJECT, new EncodedStringValue(subject));
                }
                mPduHeaderMap.put(PduHeaders.MESSAGE_CLASS,
                        getBytes(pduCursor.getString(COLUMN_MESSAGE_CLASS)));
                // EXPIRY, DELIVERY_TIME and DATE are stored as Long, while the status-style
                // headers above are Integer.
                mPduHeaderMap.put(PduHeaders.EXPIRY,
                        pduCursor.getLong(COLUMN_EXPIRY));
                mPduHeaderMap.put(PduHeaders.DELIVERY_TIME,
                        pduCursor.getLong(COLUMN_DELIVERY_TIME));
                mPduHeaderMap.put(PduHeaders.CONTENT_TYPE,
                        pduCursor.getString(COLUMN_CONTENT_TYPE));
                mPduHeaderMap.put(PduHeaders.DATE, pduCursor.getLong(COLUMN_DATE));

                String id = String.valueOf(pduCursor.getInt(COLUMN_ID));
                // Reads the address rows of this message by its _id, with the columns in the order
                // address, charset, type.
                Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
                        Uri.parse("content://mms/" + id + "/addr"),
                        new String[] { Addr.ADDRESS, Addr.CHARSET, Addr.TYPE, },
                        null, null, null);
                if (c != null) {
                    try {

                        while (c.moveToNext()) {
                            String address = c.getString(0);
                            // Empty addresses are skipped before their type is examined.
                            if (TextUtils.isEmpty(address)) {
                                continue;
                            }
                            int type = c.getInt(2);
                            // TO, CC and BCC accumulate into a list per type, so two TO rows give
                            // a two-element list. FROM is a single value, and the last row wins.
                            switch (type) {
                            case PduHeaders.BCC:
                            case PduHeaders.CC:
                            case PduHeaders.TO:
                                ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>)mPduHeaderMap.get(type);
                                if (list == null) {
                                    list = new ArrayList<EncodedStringValue>();
                                }
                                list.add(new EncodedStringValue(c.getInt(1), getBytes(address)));
                                mPduHeaderMap.put(type, list);
                                break;
                            case PduHeaders.FROM:
                                mPduHeaderMap.put(type, new EncodedStringValue(c
                                        .getInt(1), getBytes(address)));
                                break;
                            default:
                                LogUtil.e(LOG_TAG, "Unknown address type: " + type);
                            }
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        }


        /**
         * Skips and logs when the map or the value is null, so no null entry is ever stored.
         */
        private void appendHeader(HashMap<Integer, Object> map, int key, String value) {
            if (map == null || value == null) {
                LogUtil.d(LOG_TAG, key + " is null");
            } else {
                map.put(key, value);
            }
        }

        /**
         * Returns null for null input. ISO-8859-1 maps each char to one byte, and chars above 0xFF
         * become '?'.
         */
        private byte[] getBytes(String data) {
            byte[] data_byte = null;
            try {
                data_byte = (null == data) ? null : data.getBytes("iso-8859-1");
            } catch (UnsupportedEncodingException e) {
                LogUtil.d(LOG_TAG, "ISO_8859_1 must be supported!");
                e.printStackTrace();
                data_byte = new byte[0];
            }
            return data_byte;
        }

        /**
         * Returns null when the field is absent. The cast holds only for TO, CC and BCC, the keys
         * that parse fills with lists.
         */
        protected EncodedStringValue[] getEncodedStringValues(int field) {
            ArrayList<EncodedStringValue> stringList =
                (ArrayList<EncodedStringValue>)mPduHeaderMap.get(field);
            if (stringList == null) {
                return null;
            }
            EncodedStringValue[] values = new EncodedStringValue[stringList.size()];
            return stringList.toArray(values);
        }

        /**
         * Replaces any existing list with a copy of the array. A null array throws
         * NullPointerException, and any field other than TO, CC or BCC throws RuntimeException.
         */
        protected void setEncodedStringValues(EncodedStringValue[] value, int field) {
            if (value == null) {
                throw new NullPointerException();
            }
            switch (field) {
            case PduHeaders.BCC:
            case PduHeaders.CC:
            case PduHeaders.TO:
                ArrayList<EncodedStringValue> list = new ArrayList<EncodedStringValue>();
                for (int i=0; i<value.length; i++) {
                    list.add(value[i]);
                }
                mPduHeaderMap.put(field, list);
                break;
            default:
                throw new RuntimeException("Invalid header field!");
            }
        }
    }

    /**
     * Returns the Downloads directory of primary external storage, or null when the storage state
     * is not MEDIA_MOUNTED.
     */
    private String getExternalStoragePath() {
        String state = Environment.getExternalStorageState();
        String dirPath = null;
        LogUtil.d(LOG_TAG, "storage state: " + state);
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            dirPath = Environment.getExternalStorageDirectory().getPath() + File.separator
                    + Environment.DIRECTORY_DOWNLOADS;
        }
        LogUtil.d(LOG_TAG, "dirPath: " + dirPath);
        return dirPath;
    }

    /**
     * Deletes only the files directly inside the folder, then the folder itself. Folder deletion
     * succeeds only once the folder is empty.
     */
    private void deleteMmsTempFile(String path) {
        LogUtil.d(LOG_TAG, "delete Mms temp files");
        File dir = new File(path);
        if (dir.isDirectory()) {
            String[] files = dir.list();
            for (int i = 0; i < files.length; i++) {
                new File(dir, files[i]).delete();
            }
        }
        dir.delete();
    }

    /**
     * Builds the whole XML document in memory, encrypts it in one call, and writes only the
     * ciphertext. The output looks like BackupInfo containing boxId, msgId, date, dateSent, read,
     * seen, respSt and date2, and msgId is omitted when null.
     */
    private boolean writeXmlInfoToFile(BackupInfo info, File dstFile) {
        boolean success = true;
        FileOutputStream fileOutputStream = null;
        DataOutputStream fos = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            fileOutputStream = new FileOutputStream(dstFile);
            fos = new DataOutputStream(new BufferedOutputStream(fileOutputStream));
            XmlSerializer serializer =  Xml.newSerializer();
            serializer.setOutput(bos, "UTF-8");
            // Passing null for standalone leaves that attribute out of the XML declaration.
            serializer.startDocument("UTF-8", null);
            serializer.startTag(null, "BackupInfo");

            serializer.startTag(null, "boxId");
            serializer.text(String.valueOf(info.boxId));
            serializer.endTag(null, "boxId");

            if(null != info.msgId) {
                serializer.startTag(null, "msgId");
                serializer.text(info.msgId);
                serializer.endTag(null, "msgId");
            }

            serializer.startTag(null, "date");
            serializer.text(String.valueOf(info.date));
            serializer.endTag(null, "date");

            serializer.startTag(null, "dateSent");
            serializer.text(String.valueOf(info.dateSent));
            serializer.endTag(null, "dateSent");

            serializer.startTag(null, "read");
            serializer.text(String.valueOf(info.read));
            serializer.endTag(null, "read");

            serializer.startTag(null, "seen");
            serializer.text(String.valueOf(info.seen));
            serializer.endTag(null, "seen");

            serializer.startTag(null, "respSt");
            serializer.text(String.valueOf(info.respSt));
            serializer.endTag(null, "respSt");

            serializer.startTag(null, "date2");
            serializer.text(String.valueOf(info.date2));
            serializer.endTag(null, "date2");

            serializer.endTag(null, "BackupInfo");
            serializer.endDocument();
            serializer.flush();

            fos.write(encrypt(bos.toByteArray(), MMS_CRYPTO_KEY));

            // This flush must happen here, because the finally block closes the file stream before
            // its buffered wrapper.
            fos.flush();
        } catch (IOException e) {
            success = false;
            LogUtil.d(LOG_TAG, "problem writing xml");
            e.printStackTrace();
        } finally {
            close(fileOutputStream);
            close(fos);
            close(bos);
        }
        return success;
    }

    /**
     * Encrypts the composed PDU bytes with the run's password and IV. An IOException turns into
     * false.
     */
    private boolean writePduToFile(byte[] pdu, File dstFile) {
        boolean success = true;
        FileOutputStream fileOutputStream = null;
        DataOutputStream fos = null;
        try {
            fileOutputStream = new FileOutputStream(dstFile);
            fos = new DataOutputStream(new BufferedOutputStream(fileOutputStream));
            fos.write(encrypt(pdu, MMS_CRYPTO_KEY));
            fos.flush();
        } catch (IOException e) {
            success = false;
            LogUtil.d(LOG_TAG, "problem writing pdu");
            e.printStackTrace();
        } finally {
            close(fileOutputStream);
            close(fos);
        }
        return success;
    }

    /**
     * Derives a 24-byte AES key from the password on every call and encrypts with CBC, PKCS#5
     * padding and the shared mInitVector. Output is rounded up to the next 16-byte block, with a
     * full padding block when the input is aligned: 100 bytes give 112, and 96 bytes give 112. It
     * returns null on any failure.
     */
    private byte[] encrypt(byte[] raw, String password) {

        byte[] encrypted = null;
        try {

            // The key that the password-seeded SHA1PRNG of the removed "Crypto" provider gave
            Key skey = new SecretKeySpec(InsecureSHA1PRNGKeyDerivator.deriveInsecureKey(password.getBytes(),
                    ANDROID_L_KEY_GENERATOR_KEYSIZE / 8), "AES");

            // Encode the original data with AES using CBC with PKCS#5 padding
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");

            IvParameterSpec ivps = new IvParameterSpec(mInitVector);
            c.init(Cipher.ENCRYPT_MODE, skey, ivps);
            encrypted = c.doFinal(raw);

        } catch (Exception e) {
            LogUtil.d(LOG_TAG, " doEncrypt fail ");
            e.printStackTrace();
        }

        return encrypted;
    }

    /**
     * Null is tolerated, and an IOException on close is printed rather than thrown, so cleanup in
     * finally blocks never throws.
     */
    private void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
