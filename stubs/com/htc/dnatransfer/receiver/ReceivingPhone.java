/*
 * Stand-in for the receiving phone, the other end of the transfer, which can't be had here. It serves
 * IPreAssociateInterface (plain) on the port of its access point's SSID and IRpcInterface (encrypted with the
 * AES key it hands out) on a second port, through the app's own RemoteService, and fetches the sender's backup
 * files over HTTP as a receiving phone does: each package's backup data, read with BackupDataInput, then each
 * file that it lists (documents encrypted with the session key), reporting each package back through ISyncInterface.
 */
package com.htc.dnatransfer.receiver;

import android.app.backup.BackupDataInput;
import android.os.RemoteException;

import com.htc.dnatransfer.legacy.lib.RemoteClient;
import com.htc.dnatransfer.legacy.lib.RemoteService;
import com.htc.dnatransfer.legacy.lib.utils.AvailablePortFinder;
import com.htc.dnatransfer.legacy.lib.utils.CallerInfo;
import com.htc.dnatransfer.legacy.rpc.IPreAssociateInterface;
import com.htc.dnatransfer.legacy.rpc.IRpcInterface;
import com.htc.dnatransfer.legacy.rpc.ISyncInterface;
import com.htc.dnatransfer.legacy.utils.AESUtil;
import com.htc.dnatransfer.legacy.utils.Constants;
import com.htc.dnatransfer.legacy.utils.HashUtil;
import com.htc.dnatransfer.legacy.utils.LogUtil;
import com.htc.dnatransfer.legacy.wrapper.BackupDataWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

public class ReceivingPhone {
    private static final String TAG = ReceivingPhone.class.getSimpleName();
    public static final String SENSE_VERSION = "6.0";

    private final int mPort;
    private final String mModelName;
    private final ArrayList<String> mAppList;
    private RemoteService mPreService;
    private RemoteService mRpcService;
    private int mRpcPort;
    private volatile long mFreeSpace = 64L * 1024 * 1024 * 1024;

    private volatile Key mKey;
    private volatile String mSenderName;
    private volatile String mSenderHost;
    private volatile int mSyncPort;
    private volatile int mHttpPort;
    private volatile ArrayList<String> mBackupList = new ArrayList<String>();
    private final Map<String, byte[]> mReceived = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Map<String, byte[]>> mFiles = new ConcurrentHashMap<String, Map<String, byte[]>>();
    private final Map<String, HashMap<String, String>> mFileInfo = new ConcurrentHashMap<String, HashMap<String, String>>();
    private volatile boolean mCanceled;
    private volatile boolean mFinished;
    private volatile CountDownLatch mHold = new CountDownLatch(0);
    private volatile boolean mFailing;
    private final AtomicInteger mFailedCalls = new AtomicInteger();

    public ReceivingPhone(int port, String modelName, List<String> appList) {
        mPort = port;
        mModelName = modelName;
        mAppList = new ArrayList<String>(appList);
    }

    public void start() throws IOException {
        mRpcPort = AvailablePortFinder.getNextAvailable(mPort + 1);
        mRpcService = new RemoteService(IRpcInterface.class, new Rpc(), mRpcPort, RemoteService.EncryptionOption.ENCRYPT);
        mRpcService.start();
        mPreService = new RemoteService(IPreAssociateInterface.class, new PreAssociate(), mPort);
        mPreService.start();
    }

    public void stop() {
        mCanceled = true;
        mPreService.stop();
        mRpcService.stop();
    }

    public void setFreeSpace(long bytes) {
        mFreeSpace = bytes;
    }

    /** The list the sender chose. */
    public List<String> getBackupList() {
        return mBackupList;
    }

    /** The backup files fetched, by package. */
    public Map<String, byte[]> getReceived() {
        return mReceived;
    }

    /** The files fetched for a package, by their path on the sender. */
    public Map<String, byte[]> getFiles(String packageName) {
        Map<String, byte[]> files = mFiles.get(packageName);
        return files == null ? new HashMap<String, byte[]>() : files;
    }

    /** What exchangeData action 1 announced, by package: length and total_size. */
    public Map<String, HashMap<String, String>> getFileInfo() {
        return mFileInfo;
    }

    /** The receiving phone's user holds the restore back until release(), as a slow phone would. */
    public void hold() {
        mHold = new CountDownLatch(1);
    }

    public void release() {
        mHold.countDown();
    }

    /** The receiver's transfer service breaks: from now on the list's calls fail with a RemoteException. */
    public void failCalls() {
        mFailing = true;
    }

    /** How many calls failed since failCalls(). */
    public int getFailedCalls() {
        return mFailedCalls.get();
    }

    private void failIfBroken(String call) throws RemoteException {
        if (mFailing) {
            mFailedCalls.incrementAndGet();
            throw new RemoteException(call + " failed: the receiver's service is broken");
        }
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public boolean isFinished() {
        return mFinished;
    }

    /** The user of the receiving phone cancels: the sender is told through ISyncInterface. */
    public void cancel() throws RemoteException {
        mCanceled = true;
        RemoteClient client = syncClient();
        try {
            client.getRemoteProxy(ISyncInterface.class).operationCanceled();
        } finally {
            client.disconnect();
        }
    }

    private RemoteClient syncClient() throws RemoteException {
        RemoteClient client = new RemoteClient(mSenderHost, mSyncPort);
        client.connect();
        return client;
    }

    private void receiveAll(ArrayList<String> packages) {
        try {
            mHold.await();
            RemoteClient client = syncClient();
            try {
                ISyncInterface sync = client.getRemoteProxy(ISyncInterface.class);
                for (String pkg : packages) {
                    if (mCanceled) {
                        return;
                    }
                    int status = Constants.STATUS_OP_COMPLETED;
                    try {
                        byte[] backup = download("/backup/" + pkg);
                        mReceived.put(pkg, backup);
                        fetchListedFiles(pkg, backup);
                    } catch (Exception e) {
                        LogUtil.w(TAG, "download failed ", pkg, e);
                        status = Constants.STATUS_OP_FAILED;
                    }
                    sync.updateSyncStatus(pkg, status);
                }
                if (!mCanceled) {
                    mFinished = true;
                    sync.onRestoreFinished();
                }
            } finally {
                client.disconnect();
            }
        } catch (RemoteException | InterruptedException e) {
            LogUtil.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Reads the package's backup data and fetches each file that it lists: photos and videos (path, size, time),
     * music (path, size) and applications (six fields, the APK path first) through /files/, each document through
     * /secure_files/ with its session id, decrypted with the session key.
     */
    private void fetchListedFiles(String pkg, byte[] backup) throws Exception {
        Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
        mFiles.put(pkg, files);
        File data = Files.write(File.createTempFile("backup", pkg).toPath(), backup).toFile();
        try (FileInputStream in = new FileInputStream(data)) {
            BackupDataInput input = BackupDataWrapper.createBackupDataInput(in.getFD());
            while (input.readNextHeader()) {
                byte[] bytes = new byte[input.getDataSize()];
                input.readEntityData(bytes, 0, bytes.length);
                String value = new String(bytes, StandardCharsets.UTF_8);
                String key = input.getKey();
                if ("doc".equals(key)) {
                    String path = value.split("\t")[0];
                    files.put(path, decrypt(download("/secure_files/" + HashUtil.hash("file://" + path))));
                } else if ("file_segment_new".equals(key) || "file_segment".equals(key)) {
                    int fields = "file_segment_new".equals(key) ? 3 : "com.htc.backupapplications".equals(pkg) ? 6 : 2;
                    String[] lines = value.split("\n");
                    for (int i = 0; i + fields <= lines.length; i += fields) {
                        // an application's attribute "10" keeps its data only: its APK is not sent
                        if (fields != 6 || lines[i + 5].endsWith("1")) {
                            files.put(lines[i], download("/files" + encodePath(lines[i])));
                        }
                    }
                }
            }
        } finally {
            data.delete();
        }
    }

    private static String encodePath(String path) throws IOException {
        StringBuilder url = new StringBuilder();
        for (String part : path.substring(1).split("/")) {
            url.append('/').append(URLEncoder.encode(part, "UTF-8"));
        }
        return url.toString();
    }

    /** A document as the sender's SecureInputStream encrypted it: the session key, the IV from its model name. */
    private byte[] decrypt(byte[] encrypted) throws Exception {
        byte[] iv = MessageDigest.getInstance("MD5").digest(mSenderName.getBytes(StandardCharsets.UTF_8));
        return AESUtil.getCipher(Cipher.DECRYPT_MODE, mKey, iv).doFinal(encrypted);
    }

    private byte[] download(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http", mSenderHost, mHttpPort, path).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private class PreAssociate implements IPreAssociateInterface {
        @Override
        public String ping() {
            return mModelName;
        }

        @Override
        public byte[] getKey(byte[] publicKey) throws RemoteException {
            try {
                byte[] keyBytes = new byte[16];
                new SecureRandom().nextBytes(keyBytes);
                mKey = AESUtil.genCBCKey(keyBytes);
                mRpcService.setKey(mKey);
                PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPwithSHA-256andMGF1padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return cipher.doFinal(keyBytes);
            } catch (Exception e) {
                throw new RemoteException(e.getMessage());
            }
        }

        @Override
        public int getPort() {
            return mRpcPort;
        }

        @Override
        public HashMap<String, String> preassociation(HashMap<String, String> map) {
            HashMap<String, String> result = new HashMap<String, String>();
            result.put("key_sense_version", SENSE_VERSION);
            result.put("slot", "false");
            result.put("phone_reserved_size", "0");
            return result;
        }

        @Override
        public ArrayList<String> getAppList() {
            return mAppList;
        }
    }

    private class Rpc implements IRpcInterface {
        @Override
        public long exchangeDeviceInfo(String name, int syncPort, int httpPort, String version) {
            mSenderName = name;
            mSenderHost = CallerInfo.getCaller();
            mSyncPort = syncPort;
            mHttpPort = httpPort;
            LogUtil.d(TAG, "sender ", name, " at ", mSenderHost, " sync=", syncPort, " http=", httpPort);
            return mFreeSpace;
        }

        @Override
        public void sendBackupList(ArrayList<String> appList) throws RemoteException {
            failIfBroken("sendBackupList");
            mBackupList = new ArrayList<String>(appList);
        }

        @Override
        public void sendBackupDataReady() {
            final ArrayList<String> packages = new ArrayList<String>(mBackupList);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    receiveAll(packages);
                }
            }, TAG).start();
        }

        @Override
        public long getAvailableSpace() throws RemoteException {
            failIfBroken("getAvailableSpace");
            return mFreeSpace;
        }

        @Override
        public void setFileLength(String packageName, int length) {
            LogUtil.d(TAG, "file length ", packageName, "=", length);
        }

        @Override
        public HashMap<String, String> exchangeData(HashMap<String, String> extra) {
            if ("1".equals(extra.get("action"))) {
                mFileInfo.put(extra.get("package_name"), extra);
            }
            HashMap<String, String> result = new HashMap<String, String>();
            result.put("action", extra.get("action"));
            result.put("key_sense_version", SENSE_VERSION);
            return result;
        }

        @Override
        public void operationCanceled() {
            LogUtil.d(TAG, "sender canceled");
            mCanceled = true;
        }
    }
}
