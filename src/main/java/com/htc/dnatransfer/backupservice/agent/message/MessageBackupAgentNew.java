/*
 * Backs up SMS and MMS messages into Android backup entities. onBackup clears old temporary
 * output, counts SMS rows, then runs backupMms, which creates a fresh random key string and IV and
 * writes each MMS as an encrypted PDU file plus an encrypted XML metadata file. It then runs
 * backupSms, which writes all SMS rows as escaped pipe-separated text through an AES cipher into a
 * cache file. Finally the SMS bytes, the list of MMS file paths, the MMS key string and the IV are
 * emitted as four entities. The counters are shared so that progress reports combine SMS and MMS
 * work against one total.
 */
package com.htc.dnatransfer.backupservice.agent.message;

import android.annotation.TargetApi;
import android.app.backup.BackupDataOutput;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SqliteWrapper;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mmslib.util.InsecureSHA1PRNGKeyDerivator;
import com.htc.dnatransfer.backupservice.wrapper.agent.message.MessageBackupAgent;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlSerializer;

public class MessageBackupAgentNew extends MessageBackupAgent
{
    /**
     * Uses the runtime class's simple name, so a subclass logs under its own name.
     */
    private String TAG = getClass().getSimpleName();
    
    /**
     * Key sizes in bits; deriveKeyInsecurely divides by 8, giving 24 bytes (AES-192) here and 16
     * bytes (AES-128) below.
     */
    private static int ANDROID_L_KEY_GENERATOR_KEYSIZE = 192;
    private static int ANDROID_M_KEY_GENERATOR_KEYSIZE = 128;
    /**
     * Selects the 16-byte key in getCipherMethod when true, and the 24-byte key otherwise.
     */
    private static Boolean mUseAndroidMKey = false;

    /**
     * Progress counters: totals are set from cursor counts and the other two advance once per
     * processed row. updateProgress receives their sums.
     */
    private int mTotalSmsCounts = 0;
    private int mSuccessSmsCounts = 0;
    private int mTotalMmsCounts = 0;
    private int mSuccessMmsCounts = 0;

    /**
     * Set by backupMms before any MMS file is written, and emitted as the MMS_CRYPTO entity so
     * that it pairs with the files it encrypted.
     */
    private String MMS_CRYPTO_KEY = "";

    /**
     * Column indexes into the projection built in backupMms; both must keep the same order.
     */
    private final int COLUMN_ID = 0;
    private final int COLUMN_BOX_ID = 1;
    private final int COLUMN_MSG_ID = 2;
    private final int COLUMN_DATE = 3;
    private final int COLUMN_DATE_SENT = 4;
    private final int COLUMN_READ = 5;
    private final int COLUMN_SEEN = 6;
    private final int COLUMN_RESP_ST = 7;
    
    private final String SUFFIX_PDU = ".pdu";
    private final String SUFFIX_XML = ".xml";

    /**
     * Paths of every PDU and XML file created, in cursor order, joined with newlines into the
     * MMS_BACKUP entity.
     */
    private ArrayList<String> mMmsList = new ArrayList<String>();
    
    /**
     * 16 bytes, one AES block, as CBC requires; refilled by generateIv on each MMS backup and
     * shared by every encrypt call in that run.
     */
    private byte[] mInitVector = new byte[16];
    
    /**
     * Evaluated during construction, so storage state is read once per agent instance; if storage
     * is not mounted the path begins with "null".
     */
    private final String mBackupMmsPath = getExternalStoragePath() + File.separator + ".HTCDNAMMSBACKUP";
    private final String mRestoreMmsPath = getExternalStoragePath() + File.separator + ".HTCDNAMMSRESTO";

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public synchronized void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException
    {
        LogUtil.d(TAG, "onBackup data:"+data);
        LogUtil.d(TAG,"DNA Message Backup start");

        // Removes leftovers from a previous run so the SMS file and MMS directory hold only this
        // run's output.
        deleteTempFile("DNASMSBACKUP");
        deleteMmsTempFile(mBackupMmsPath);
        
        String SMS_SELECTION = Sms.THREAD_ID + " != 0 OR " + Sms.THREAD_ID + " ISNULL";
        Cursor smsCursor = SqliteWrapper.query(this,
            getContentResolver(), Sms.CONTENT_URI, null, SMS_SELECTION, null, null);

        if (smsCursor != null) {
            // Set before backupMms runs so MMS progress is already reported against the combined
            // SMS+MMS total.
            mTotalSmsCounts = smsCursor.getCount();
        }
        
        // Must run before any entity is written: it creates MMS_CRYPTO_KEY and mInitVector, which
        // are emitted below.
        backupMms();

        if (smsCursor != null) {
            // backupSms closes smsCursor in its finally block, so the cursor must not be used
            // after this call.
            backupSms(smsCursor);
        }

        LogUtil.d(TAG, "DNA Message Backup file constructed");

        FileInputStream fin = null;
        try {
            // Reads the whole encrypted SMS file into memory, because writeEntityHeader needs the
            // exact byte length before any data is written.
            fin = new FileInputStream(getCacheDir() + "/DNASMSBACKUP");
            ByteArrayOutputStream outBaos = new ByteArrayOutputStream();
            int nRead;
            long totalRead = 0;
            byte[] buffer = new byte[4096];
            while (-1 != (nRead = fin.read(buffer))) {
                outBaos.write(buffer, 0, nRead);
                totalRead += nRead;
            }
            byte[] finaldata = outBaos.toByteArray();
            data.writeEntityHeader("SMS_BACKUP", finaldata.length);
            data.writeEntityData(finaldata, finaldata.length);
            LogUtil.d(TAG, "backup data size = " + finaldata.length);

            // Called with the MMS file paths before those paths are published in the MMS_BACKUP
            // entity.
            setAccessList(mMmsList, true);

            String strMmsList = TextUtils.join("\n", mMmsList);

            byte[] mmsListBytes = strMmsList.getBytes();
            data.writeEntityHeader("MMS_BACKUP", mmsListBytes.length);
            data.writeEntityData(mmsListBytes, mmsListBytes.length);
            
            // The key string is stored as its default-charset bytes; base-36 output uses only
            // digits and lowercase letters.
            byte[] cryptoKeyBytes = MMS_CRYPTO_KEY.getBytes();
            data.writeEntityHeader("MMS_CRYPTO", cryptoKeyBytes.length);
            data.writeEntityData(cryptoKeyBytes, cryptoKeyBytes.length);
            
            data.writeEntityHeader("MMS_INITIAL_VECTOR", mInitVector.length);
            data.writeEntityData(mInitVector, mInitVector.length);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure is rethrown as IOException so the backup framework treats the whole
            // backup as failed; the finally block still removes the temporary SMS file.
            throw new IOException(ex);
        } finally {
            close(fin);
            deleteTempFile("DNASMSBACKUP");
            LogUtil.d(TAG,"DNA Message Backup End");
        }

    }
    
    /**
     * Returns the Downloads directory on primary external storage when it is mounted, and null
     * otherwise.
     */
    private String getExternalStoragePath() {
        String state = Environment.getExternalStorageState();
        String dirPath = null;

        LogUtil.d(TAG,"storage state: "+state);

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            dirPath = Environment.getExternalStorageDirectory().getPath()+File.separator+Environment.DIRECTORY_DOWNLOADS;
        }

        LogUtil.d(TAG,"dirPath: "+dirPath);

        return dirPath;
    }

    private void deleteTempFile(String fileName) {
        File file = new File(getCacheDir() + "/" + fileName);
        if(file.exists()) {
            LogUtil.d(TAG, "delete temp file:" + fileName);
            file.delete();
        }
    }

    /**
     * Deletes the entries directly inside the directory and then the directory itself; File.delete
     * only removes a directory that is already empty.
     */
    private void deleteMmsTempFile(String path){
        LogUtil.d(TAG, "delete Mms temp files");
             
        File mmsdir = new File(path);
 
        if (mmsdir.isDirectory()){
            String[] children = mmsdir.list();
            for (int i = 0; i < children.length; i++){
                new File(mmsdir, children[i]).delete();
            }
        }
        mmsdir.delete();
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void backupMms(){
        // A new 2048-bit random integer in base 36 gives a password of up to 397 characters (2048
        // / log2(36) ≈ 396.1); it changes on every backup.
        SecureRandom random = new SecureRandom();
        MMS_CRYPTO_KEY = new BigInteger(2048, random).toString(36); // random 2048-bit key as a base-36 string

        int success = 0, fail = 0;
        Cursor c = null;
        generateIv();

        String[] projection = new String[] {
                Mms._ID, Mms.MESSAGE_BOX, Mms.MESSAGE_ID,
               Mms.DATE, Mms.DATE_SENT, Mms.READ,
                Mms.SEEN, Mms.RESPONSE_STATUS};

        try {
            // Selects inbox and sent MMS only, skips notification-indication PDUs, and keeps rows
            // whose thread id is non-zero or null, matching the SMS filter in onBackup.
            String MMS_SELECTION = "( "+ Mms.MESSAGE_BOX + " = "+ Mms.MESSAGE_BOX_INBOX + " OR "+ Mms.MESSAGE_BOX + " = "+ Mms.MESSAGE_BOX_SENT+" ) AND " +
                    Mms.MESSAGE_TYPE + " != " + PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND+" AND ("+Sms.THREAD_ID + " != 0 OR " + Sms.THREAD_ID + " ISNULL)";
            ContentResolver resolver = getContentResolver();
            // Newest _id first, so file position 0 holds the most recent message.
            c = resolver.query(Mms.CONTENT_URI, projection, MMS_SELECTION, null, Mms._ID+" DESC");
            if(c != null){
                mTotalMmsCounts = c.getCount();
            }
            while (c.moveToNext()) {
                try {
                    // _id becomes the last path segment of the Mms content URI, which PduPersister
                    // loads.
                    String _id = String.valueOf(c.getInt(COLUMN_ID));
                    // Get MMS backup information
                    BackupInfo info = new BackupInfo(c);
                    LogUtil.d(TAG, "cursor position: " + c.getPosition() + " _id=" + _id +
                            " backupinfo:threadid=" + " boxid="+info.boxId +
                            " msgid=" + info.msgId + " date=" + info.date +
                            " dateSent=" + info.dateSent + " read="+info.read +
                            " seen=" + info.seen +" info.respSt = "+info.respSt);

                    // Read PDU from DataBase
                    PduPersister pp = PduPersister.getPduPersister(this);
                    GenericPdu pdu = pp.load(Uri.withAppendedPath(Mms.CONTENT_URI, _id));
    
                    // Compose the PDU into bytes
                    byte[] data = new PduComposer(this, pdu).make();
    
                    if (data == null) {
                        LogUtil.d(TAG, "pdusize  =  0");
                    }
    
                    // File names come from the cursor position, e.g. row 3 gives "3.pdu" and
                    // "3.xml", so names stay unique within one run.
                    File[] files = getMmsBackupFiles(c.getPosition());
                    // record the file path in arraylist.
                    for(File file : files){
                        ContentValues values = new ContentValues();
                        values.put("path", file.getPath());
                        // Both paths are recorded before writing, so a failed write still leaves
                        // its paths in the list.
                        mMmsList.add(file.getPath());
                    }
    
                    boolean bSuccess = true;
                    if (data != null) {
                        // When PduComposer returns null, no PDU file is written and only the XML
                        // file is attempted.
                        bSuccess = writePduToFile(data, files[0]);
                    }
                    if(!bSuccess || !writeXmlInfoToFile(info, files[1])) {
                        LogUtil.d(TAG, "Write Pdu or XmlInfo failed at position " + c.getPosition());
                        fail++;
                    } else {
                        success++;
                    }
                } catch (MmsException e) {
                    LogUtil.d(TAG, "loading pdu failed at position " + c.getPosition());
                    e.printStackTrace();
                    fail++;
                } catch (Exception e) {
                    e.printStackTrace();
                    fail++;
                }
                // Advances for every row whatever its outcome, so progress reaches the total even
                // when messages fail.
                mSuccessMmsCounts++;
                updateProgress(mSuccessSmsCounts+mSuccessMmsCounts, mTotalSmsCounts+mTotalMmsCounts);
            }
        } catch (Exception e) {
            // Any failure outside the per-row handler discards all MMS files written so far;
            // mMmsList keeps the paths already recorded.
            deleteMmsTempFile(mBackupMmsPath);
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        LogUtil.d(TAG,"[MMS count] success = " + success + ", fail = " + fail);
    }
    
    private void backupSms(Cursor smsCursor){
        OutputStreamWriter backupFileWriter = null;
        CipherOutputStream cipherOS = null;
        FileOutputStream fileOutput = null;
        BufferedOutputStream bufferOutput = null;
        Cipher cipher = null;

        try {
            // Encrypts with the fixed password through getCipherMethod, not with the MMS key or
            // IV.
            cipher = getCipherMethod(true);
            fileOutput = new FileOutputStream(getCacheDir() + "/DNASMSBACKUP");
            cipherOS = new CipherOutputStream(fileOutput, cipher);
            // The writer sits on top of the cipher stream, so the text is encrypted as it is
            // written to the cache file.
            backupFileWriter = new OutputStreamWriter(cipherOS);

        } catch (Exception e) {
            LogUtil.d(TAG,"Can't access Backup SMS File.");
            e.printStackTrace();
            close(bufferOutput);
            close(fileOutput);
            return;
        } 

        int success = 0, fail = 0;

        try {
            if (smsCursor != null) {
                int backupMessageCounts = smsCursor.getCount();
                LogUtil.d(TAG, "SMS count = " + backupMessageCounts);

                // A header line of column names comes first; each later line lists values in the
                // same column order.
                writeSchema(backupFileWriter, smsCursor);

                while (smsCursor.moveToNext()) {
                    try {
                        writeMessage(backupFileWriter, smsCursor);
                        success++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        fail++;
                    }
                    mSuccessSmsCounts++;
                    updateProgress(mSuccessSmsCounts+mSuccessMmsCounts, mTotalSmsCounts+mTotalMmsCounts);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Writer and cipher streams close before the file stream; closing the
            // CipherOutputStream writes the final padded block.
            close(backupFileWriter);
            close(cipherOS);
            close(fileOutput);
            close(bufferOutput);

            if (smsCursor != null && !smsCursor.isClosed()) {
                smsCursor.close();
            }
        }

        LogUtil.d(TAG,"[SMS count] success = " + success + ", fail = " + fail);
    }

  
    /**
     * Derives the key from a fixed password, so the restore side can rebuild the same cipher
     * without a stored key. It returns null when the algorithm, padding or key is rejected.
     */
    private Cipher getCipherMethod(boolean isEncrypt) {
        Cipher cipher = null;
        Key low_key = null;

        try {
            if(!mUseAndroidMKey){
                // Old Keygenerator using L size
                low_key = deriveKeyInsecurely("BACKUP_PASSWORD_PLACEHOLDER", ANDROID_L_KEY_GENERATOR_KEYSIZE);
                Log.d(TAG, "Use L Key Generator size");
            }else{
                // Using Insecure key generator with M size
                low_key = deriveKeyInsecurely("BACKUP_PASSWORD_PLACEHOLDER", ANDROID_M_KEY_GENERATOR_KEYSIZE);
                Log.d(TAG, "Use M Key Generator size");
            }
            cipher = Cipher.getInstance("AES");

            if(isEncrypt){
                cipher.init(Cipher.ENCRYPT_MODE, low_key);
            }else{
                cipher.init(Cipher.DECRYPT_MODE, low_key);
            }
            return cipher;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void close(final Closeable c) {
        if ( c == null ) return;
        try
        {
            c.close();
        }
        catch ( final IOException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills all 16 bytes of mInitVector in place, so encrypt calls in this run share one IV.
     */
    private void generateIv() {
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(mInitVector);
     }
    
    private File[] getMmsBackupFiles(int position){
        File[] files = new File[2];
 
        File mabDir = new File(getExternalStoragePath() + File.separator 
                    + ".HTCDNAMMSBACKUP");
 
        // Creates the backup directory on first use; if it cannot be created, the RuntimeException
        // is caught by the per-row handler in backupMms and counted as a failure.
        if (!mabDir.exists() || !mabDir.isDirectory()) {
            if (!mabDir.mkdirs()) {
                throw new RuntimeException("mms-backup can not "
                        + "create the directory or file.");
            }
        }
        files[0] = new File(mabDir, position+SUFFIX_PDU);
        files[1] = new File(mabDir, position+SUFFIX_XML);
        return files;
    }

    private boolean writePduToFile(byte[] data, File file){
     
        FileOutputStream fos = null;
        DataOutputStream out = null;   
        try {
 
            fos = new FileOutputStream(file);
            out = new DataOutputStream(new BufferedOutputStream(fos));
            out.write(encrypt(data, MMS_CRYPTO_KEY));
            // The flush is needed because the finally block closes fos before out, so buffered
            // bytes must reach the file first.
            out.flush();
 
        } catch (final IOException e) {
            Log.d(TAG,"problem writing pdu");
            e.printStackTrace();
            return false;
        } finally {
            close(fos);
            close(out);
        }
        return true;
    }
         
    /**
     * Serializes the metadata into memory first, then encrypts the whole XML document and writes
     * it in one call.
     */
    private boolean writeXmlInfoToFile(BackupInfo info, File file) {
 
        FileOutputStream fos = null;
        DataOutputStream out = null; 
        ByteArrayOutputStream bos = new ByteArrayOutputStream();  
        try {
            fos = new FileOutputStream(file);
            out = new DataOutputStream(new BufferedOutputStream(fos));
            XmlSerializer xmlSerializer = Xml.newSerializer();

            xmlSerializer.setOutput(bos, "UTF-8");
            xmlSerializer.startDocument("UTF-8", null);
            xmlSerializer.startTag(null, "BackupInfo");

            xmlSerializer.startTag(null, "boxId");
            xmlSerializer.text(String.valueOf(info.boxId));
            xmlSerializer.endTag(null, "boxId");

            // msgId is the only nullable field; when it is absent the element is left out rather
            // than written empty.
            if (info.msgId != null) {
                xmlSerializer.startTag(null, "msgId");
                xmlSerializer.text(info.msgId);
                xmlSerializer.endTag(null, "msgId");
            }

            xmlSerializer.startTag(null, "date");
            xmlSerializer.text(String.valueOf(info.date));
            xmlSerializer.endTag(null, "date");

            xmlSerializer.startTag(null, "dateSent");
            xmlSerializer.text(String.valueOf(info.dateSent));
            xmlSerializer.endTag(null, "dateSent");

            xmlSerializer.startTag(null, "read");
            xmlSerializer.text(String.valueOf(info.read));
            xmlSerializer.endTag(null, "read");

            xmlSerializer.startTag(null, "seen");
            xmlSerializer.text(String.valueOf(info.seen));
            xmlSerializer.endTag(null, "seen");

            xmlSerializer.startTag(null, "respSt");
            xmlSerializer.text(String.valueOf(info.respSt));
            xmlSerializer.endTag(null, "respSt");

            xmlSerializer.endTag(null, "BackupInfo");
            xmlSerializer.endDocument();
            xmlSerializer.flush(); 

            out.write(encrypt(bos.toByteArray(),MMS_CRYPTO_KEY));
            out.flush();
 
        } catch (final IOException e) {
            Log.d(TAG,"problem writing xml");
            e.printStackTrace();
            return false;
        } finally {
            close(fos);
            close(out);
            close(bos);
        }
        return true;
    }

    /**
     * The msg argument serves as the password. With PKCS5 padding, ciphertext is rounded up to the
     * next whole 16-byte block, e.g. 100 bytes become 112 and 32 become 48. On any failure it logs
     * and returns null.
     */
    private byte[] encrypt(byte[] data_byte, String msg){
        Key key;
        Cipher cipher;
        byte[] encdata = null;
        try {
            // Always uses the 24-byte size whatever mUseAndroidMKey says, so MMS files always use
            // an AES-192 key.
            key = deriveKeyInsecurely(msg, ANDROID_L_KEY_GENERATOR_KEYSIZE); //msg is the password
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivps = new IvParameterSpec(mInitVector); 
            cipher.init(Cipher.ENCRYPT_MODE, key, ivps);
            encdata = cipher.doFinal(data_byte);
        } catch (Exception e) {
            Log.d(TAG, " doEncrypt fail ");
            e.printStackTrace();
        } 
        return encdata;
    }
    
    // Derives a stable AES key of keySizeInBits from the password
    // using the insecure SHA1PRNG-based derivation
    public static SecretKey deriveKeyInsecurely(String password, int keySizeInBits) {
            // password.getBytes() uses the platform default charset, so the same password yields
            // the same key only where that charset matches.
            byte[] passwordBytes = password.getBytes();
            return new SecretKeySpec(InsecureSHA1PRNGKeyDerivator.deriveInsecureKey(
                    passwordBytes, keySizeInBits / 8), "AES");
    }
    
    /**
     * Writes every cursor column name separated by '|' and ends the line with '\n'.
     */
    private void writeSchema(Writer backupFileWriter, Cursor smsCursor) throws IOException {
        String columnNames[] = smsCursor.getColumnNames();
        int length = columnNames.length;
        for (int i = 0; i < length; i++) {
            if (i != 0) {
                backupFileWriter.write('|');
            }
            backupFileWriter.write(columnNames[i]);
        }
        backupFileWriter.write('\n');
    }

    private void writeMessage(Writer backupFileWriter, Cursor smsCursor) throws IOException {
        int length = smsCursor.getColumnCount();
        String value = null;
        // Looked up once per row; getColumnIndex returns -1 when the column is absent, and then no
        // value is ever rewritten.
        int idx_type = smsCursor.getColumnIndex(Sms.TYPE);
        for (int i = 0; i < length; i++) {
            if (i != 0) {
                backupFileWriter.write('|');
            }
            value = smsCursor.getString(i);
            if (value != null) {
                // Outbox and queued messages are stored as failed, so they are not left waiting to
                // be sent after a restore.
                if (idx_type == i && (value.equals(String.valueOf(Sms.MESSAGE_TYPE_OUTBOX) ) || value.equals(String.valueOf(Sms.MESSAGE_TYPE_QUEUED) ))) {
                    value = String.valueOf(Sms.MESSAGE_TYPE_FAILED);
                }
                // Escaping keeps field and line boundaries intact, e.g. "a|b" becomes "a\|b" and a
                // newline becomes the two characters "\n".
                value = value.replace("|", "\\|").replace("'", "\\'").replace("\r", "\\r").replace(
                        "\n", "\\n");
                backupFileWriter.write(value);
            } else {
                // Marks SQL NULL so it can be told apart from an empty string, which is written as
                // nothing between the separators.
                backupFileWriter.write("#null#");
            }

        }

        backupFileWriter.write('\n');
    }

    /**
     * Holds one MMS row's metadata for the XML file; defaults of -1 and 0 remain only if parse is
     * not reached.
     */
    class BackupInfo {

        int boxId = -1;
        String msgId = null;
        int date = -1;
        int dateSent = -1;
        int read = -1;
        int seen = -1;
        int respSt = 0;
 
        public BackupInfo(Cursor c) {
            parse(c);
        }
 
        /**
         * Reads by fixed index, so the cursor must come from the projection in backupMms and
         * already be on the row to copy.
         */
        private void parse(Cursor c) {
            boxId = c.getInt(COLUMN_BOX_ID);
            msgId = c.getString(COLUMN_MSG_ID);
            date = c.getInt(COLUMN_DATE);
            dateSent = c.getInt(COLUMN_DATE_SENT);
            read = c.getInt(COLUMN_READ);
            seen = c.getInt(COLUMN_SEEN);
            respSt = c.getInt(COLUMN_RESP_ST);
        }
    }
}
