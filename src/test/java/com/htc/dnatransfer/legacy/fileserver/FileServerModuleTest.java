package com.htc.dnatransfer.legacy.fileserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.htc.dnatransfer.backupservice.BackupService;
import com.htc.dnatransfer.backupservice.provider.LocalDBHelper;
import com.htc.dnatransfer.legacy.BackupRestoreService;
import com.htc.dnatransfer.legacy.lib.utils.AvailablePortFinder;
import com.htc.dnatransfer.legacy.rpc.RpcModule;
import com.htc.dnatransfer.legacy.utils.BuildUtil;
import com.htc.dnatransfer.legacy.utils.HashUtil;
import com.htc.dnatransfer.legacy.vo.FileProgress;
import com.htc.dnatransfer.receiver.ReceivingPhone;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The file server as a session starts it (BackupRestoreService.initBackupSide, the receiving phone's stand-in at
 * 127.0.0.1 handing out the session key), fetched over HTTP as a receiver fetches.
 */
@RunWith(RobolectricTestRunner.class)
public class FileServerModuleTest {
    private static final String MEDIA = "com.htc.musicbackup";

    private Application mApp;
    private ReceivingPhone mReceiver;
    private BackupRestoreService mService;
    private FileServerModule mFileModule;

    @Before
    public void startSession() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        BackupService backupService = Robolectric.buildService(BackupService.class).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(new Intent(mApp, BackupService.class),
                new ComponentName(mApp, BackupService.class), backupService.onBind(null));
        mService = Robolectric.buildService(BackupRestoreService.class).create().get();

        // joined to the receiver's access point: its port ends the SSID, it is the DHCP server
        int port = AvailablePortFinder.getNextAvailable(7000);
        mReceiver = new ReceivingPhone(port, "Receiver", Collections.singletonList(MEDIA));
        mReceiver.start();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HTC transfer tool " + port);
        shadowOf(info).setNetworkId(1);
        WifiManager wifi = mApp.getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007f;
        shadowOf(wifi).setDhcpInfo(dhcp);

        // off the main thread as SelectItemFragment calls it: BackupModule waits there for BackupService
        Thread init = new Thread(mService::initBackupSide);
        init.start();
        long deadline = System.currentTimeMillis() + 30000;
        while (init.isAlive() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        mFileModule = mService.getModule(FileServerModule.class);
        while (key() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertNotNull("no session key", key());
    }

    @After
    public void endSession() {
        mService.onCancel();
        mReceiver.stop();
    }

    @Test
    public void servesBackupAndListedFilesAndMovesTheirProgress() throws Exception {
        byte[] backup = bytes(3000);
        write(mApp.getFileStreamPath("com.example.app"), backup);
        assertArrayEquals(backup, body(get("/backup/com.example.app")));
        assertEquals(404, get("/backup/com.example.missing").getResponseCode());

        // two listed files of one media package: serving one moves its row to 1 of 2, skipping the other to 2 of 2
        File served = write(new File(mApp.getCacheDir(), "a.mp3"), bytes(5000));
        File skipped = write(new File(mApp.getCacheDir(), "b.mp3"), bytes(5000));
        File unlisted = write(new File(mApp.getCacheDir(), "c.mp3"), bytes(5000));
        LocalDBHelper db = new LocalDBHelper(mApp);
        db.bulkInsertFile(MEDIA,
                new ArrayList<>(Arrays.asList(served.getPath(), "5000", skipped.getPath(), "5000")), 2);
        mFileModule.setAccessList();

        assertArrayEquals(bytes(5000), body(get("/files" + served.getPath())));
        awaitIndex(db, 1);
        assertEquals(50, db.getFileProgress(MEDIA).getPercentage());
        get("/skipfile" + skipped.getPath()).getResponseCode(); // the request only marks it: no file is served
        awaitIndex(db, 2);
        assertEquals(100, db.getFileProgress(MEDIA).getPercentage());

        assertEquals(403, get("/files" + unlisted.getPath()).getResponseCode());
        HttpURLConnection delete = get("/backup/com.example.app");
        delete.setRequestMethod("DELETE");
        assertEquals(405, delete.getResponseCode());
    }

    /** What bulkInsertAccessFile registers goes out under its session id, AES with the session key. */
    @Test
    public void servesSecureFilesEncryptedAtTheDeclaredLength() throws Exception {
        byte[] file = bytes(100000);
        File doc = write(new File(mApp.getCacheDir(), "doc.pdf"), file);
        new LocalDBHelper(mApp).bulkInsertAccessFile("com.htc.agent.docagent",
                Collections.singletonList(doc.getPath()), false);
        mFileModule.setAccessList();

        HttpURLConnection connection = get("/secure_files/" + HashUtil.hash("file://" + doc.getPath()));
        byte[] encrypted = body(connection);
        assertEquals((file.length / 16 + 1) * 16, connection.getContentLength());
        assertEquals(connection.getContentLength(), encrypted.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = MessageDigest.getInstance("MD5").digest(BuildUtil.getModelName().getBytes(StandardCharsets.UTF_8));
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key().getEncoded(), "AES"), new IvParameterSpec(iv));
        assertArrayEquals(file, cipher.doFinal(encrypted));
    }

    /** A cancel that comes while the session's worker is busy with a step: until it stops the server, 503. */
    @Test
    public void refusesRequestsAfterCancel() throws Exception {
        write(mApp.getFileStreamPath("com.example.app"), bytes(3000));
        Looper worker = ReflectionHelpers.<Handler>getField(mService, "mHandler").getLooper();
        shadowOf(worker).pause();
        mService.onCancel();
        assertEquals(503, get("/backup/com.example.app").getResponseCode());
        shadowOf(worker).unPause();
    }

    /** A fetch that the receiver breaks off part way leaves the file not sent. */
    @Test
    public void aFetchBrokenOffIsNotMarkedComplete() throws Exception {
        File big = write(new File(mApp.getCacheDir(), "big.mp3"), new byte[32 << 20]);
        LocalDBHelper db = new LocalDBHelper(mApp);
        db.bulkInsertFile(MEDIA, new ArrayList<>(Arrays.asList(big.getPath(), String.valueOf(32 << 20))), 2);
        mFileModule.setAccessList();

        try (Socket socket = request("/files" + big.getPath())) {
            socket.getInputStream().read(new byte[1024]);
            socket.setSoLinger(true, 0);
        }
        Thread.sleep(1000);
        assertEquals(0, db.getFileProgress(MEDIA).getIndex());
    }

    /** Ending the session stops what served each connection: no thread of it is left behind. */
    @Test
    public void cancelLeavesNoServingThreadBehind() throws Exception {
        File doc = write(new File(mApp.getCacheDir(), "doc.pdf"), bytes(1000));
        new LocalDBHelper(mApp).bulkInsertAccessFile("com.htc.agent.docagent",
                Collections.singletonList(doc.getPath()), false);
        mFileModule.setAccessList();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        body(get("/secure_files/" + HashUtil.hash("file://" + doc.getPath())));
        mFileModule.onCancel();

        Set<Thread> left = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            left.clear();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!thread.isDaemon() && !before.contains(thread)) {
                    left.add(thread);
                }
            }
            if (left.isEmpty()) {
                break;
            }
            Thread.sleep(10);
        }
        assertEquals(Collections.emptySet(), left);
    }

    private Socket request(String path) throws Exception {
        Socket socket = new Socket("127.0.0.1", mFileModule.getPort());
        socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        return socket;
    }

    private Key key() {
        return mService.getModule(RpcModule.class).getKey();
    }

    private void awaitIndex(LocalDBHelper db, int index) throws InterruptedException {
        // the server marks a file after the last byte has gone out
        for (int i = 0; i < 500 && db.getFileProgress(MEDIA).getIndex() != index; i++) {
            Thread.sleep(10);
        }
        FileProgress progress = db.getFileProgress(MEDIA);
        assertEquals(index, progress.getIndex());
        assertEquals(2, progress.getTotal());
    }

    private HttpURLConnection get(String path) throws Exception {
        return (HttpURLConnection) new URL("http", "127.0.0.1", mFileModule.getPort(), path).openConnection();
    }

    private static byte[] body(HttpURLConnection connection) throws Exception {
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static byte[] bytes(int n) {
        byte[] bytes = new byte[n];
        new Random(n).nextBytes(bytes);
        return bytes;
    }

    private static File write(File file, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
