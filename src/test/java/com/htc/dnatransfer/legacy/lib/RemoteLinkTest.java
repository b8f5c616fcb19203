package com.htc.dnatransfer.legacy.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.RemoteException;

import com.htc.dnatransfer.legacy.lib.exception.RpcTimeoutException;
import com.htc.dnatransfer.legacy.lib.utils.AvailablePortFinder;
import com.htc.dnatransfer.legacy.lib.utils.CallerInfo;
import com.htc.dnatransfer.legacy.rpc.IPreAssociateInterface;
import com.htc.dnatransfer.legacy.rpc.IRpcInterface;
import com.htc.dnatransfer.legacy.utils.AESUtil;

import java.lang.reflect.UndeclaredThrowableException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The receiving phone's side is a fake Receiver served by RemoteService on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLinkTest {
    private static final String HOST = "127.0.0.1";
    private final ArrayList<RemoteService> mServices = new ArrayList<RemoteService>();
    private final ArrayList<RemoteClient> mClients = new ArrayList<RemoteClient>();
    /** The port of the service served last. */
    private int mPort;

    @After
    public void tearDown() {
        for (RemoteClient client : mClients) {
            client.disconnect();
        }
        for (RemoteService service : mServices) {
            service.stop();
        }
    }

    /** ConnectionModule and RpcModule's preassociate link: plain. */
    @Test
    public void preassociateCallsGoOverAPlainLink() throws Exception {
        serve(IPreAssociateInterface.class, new Receiver(), RemoteService.EncryptionOption.NONE, null);
        IPreAssociateInterface proxy = connect(RemoteService.EncryptionOption.NONE, null)
                .getRemoteProxy(IPreAssociateInterface.class);

        assertEquals("Receiver model", proxy.ping());
        assertArrayEquals(new byte[] {3, 2, 1}, proxy.getKey(new byte[] {1, 2, 3}));
        assertEquals(4321, proxy.getPort());
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key_version", "N,2");
        HashMap<String, String> ret = proxy.preassociation(map);
        assertEquals("N,2", ret.get("key_version"));
        assertEquals("true", ret.get("slot"));
        assertEquals(Arrays.asList("com.android.contacts", ""), proxy.getAppList());
    }

    /** RpcModule's main link, encrypted with either kind of session key. */
    @Test
    public void rpcCallsGoOverAnEncryptedLink() throws Exception {
        byte[] keyBytes = "0123456789abcdef".getBytes("UTF-8");
        for (Key key : new Key[] {AESUtil.genCBCKey(keyBytes), AESUtil.genKey(keyBytes)}) {
            Receiver receiver = new Receiver();
            serve(IRpcInterface.class, receiver, RemoteService.EncryptionOption.ENCRYPT, key);
            IRpcInterface proxy = connect(RemoteService.EncryptionOption.ENCRYPT, key)
                    .getRemoteProxy(IRpcInterface.class);

            assertEquals(1L << 40, proxy.exchangeDeviceInfo("HTC One", 5001, 5002, "N,2"));
            assertEquals("HTC One 5001 5002 N,2 from 127.0.0.1", receiver.mDeviceInfo);
            ArrayList<String> apps = new ArrayList<String>(Arrays.asList("com.android.providers.settings"));
            proxy.sendBackupList(apps);
            assertEquals(apps, receiver.mBackupList);
            HashMap<String, String> extra = new HashMap<String, String>();
            extra.put("action", "0");
            assertEquals(extra, proxy.exchangeData(extra));
            assertEquals(null, proxy.exchangeData(null));

            // a client with another key cannot talk to it
            RemoteClient stranger = connect(RemoteService.EncryptionOption.ENCRYPT,
                    AESUtil.genCBCKey("fedcba9876543210".getBytes("UTF-8")));
            try {
                stranger.getRemoteProxy(IRpcInterface.class).getAvailableSpace();
                fail();
            } catch (RemoteException e) {
                assertFalse(e instanceof RpcTimeoutException);
            }
        }
    }

    @Test
    public void remoteFailuresReachTheCaller() throws Exception {
        Receiver receiver = new Receiver();
        serve(IPreAssociateInterface.class, receiver, RemoteService.EncryptionOption.NONE, null);
        RemoteClient client = connect(RemoteService.EncryptionOption.NONE, null);

        // the remote method's RemoteException, and the link stays up
        IRpcInterface rpc = client.getRemoteProxy(IRpcInterface.class);
        try {
            client.getRemoteProxy(IPreAssociateInterface.class).getKey(null);
            fail();
        } catch (RemoteException e) {
            assertEquals("no public key", e.getMessage());
        }
        assertTrue(client.isConnected());

        // an old receiver without exchangeData: BackupRestoreService's probe
        try {
            rpc.exchangeData(new HashMap<String, String>());
            fail();
        } catch (UndeclaredThrowableException e) {
            // expected
        }

        // no answer in time
        client.mTimeout = 200;
        receiver.mSlow = true;
        try {
            client.getRemoteProxy(IPreAssociateInterface.class).getAppList();
            fail();
        } catch (RpcTimeoutException e) {
            // expected
        }
        assertTrue(client.isConnected());
    }

    @Test
    public void aStoppedServiceBreaksTheLink() throws Exception {
        RemoteService service = serve(IPreAssociateInterface.class, new Receiver(),
                RemoteService.EncryptionOption.NONE, null);
        RemoteClient client = connect(RemoteService.EncryptionOption.NONE, null);
        service.stop();
        try {
            client.getRemoteProxy(IPreAssociateInterface.class).ping();
            fail();
        } catch (RemoteException e) {
            assertFalse(e instanceof RpcTimeoutException);
        }
        assertFalse(client.isConnected());
        try {
            connect(RemoteService.EncryptionOption.NONE, null);
            fail();
        } catch (RemoteException e) {
            // expected: nothing listens any more
        }
    }

    private RemoteService serve(Class<?> remoteInterface, Object impl, RemoteService.EncryptionOption option,
            Key key) throws Exception {
        mPort = AvailablePortFinder.getNextAvailable(6000);
        RemoteService service = new RemoteService(remoteInterface, impl, mPort, option);
        service.setKey(key);
        service.start();
        mServices.add(service);
        return service;
    }

    private RemoteClient connect(RemoteService.EncryptionOption option, Key key)
            throws RemoteException {
        RemoteClient client = new RemoteClient(HOST, mPort, option);
        client.setKey(key);
        mClients.add(client);
        client.connect();
        return client;
    }

    private static class Receiver implements IPreAssociateInterface, IRpcInterface {
        volatile String mDeviceInfo;
        volatile ArrayList<String> mBackupList;
        volatile boolean mSlow;

        @Override
        public String ping() {
            return "Receiver model";
        }

        @Override
        public byte[] getKey(byte[] publicKey) throws RemoteException {
            if (publicKey == null) {
                throw new RemoteException("no public key");
            }
            byte[] ret = new byte[publicKey.length];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = publicKey[ret.length - 1 - i];
            }
            return ret;
        }

        @Override
        public int getPort() {
            return 4321;
        }

        @Override
        public HashMap<String, String> preassociation(HashMap<String, String> map) {
            HashMap<String, String> ret = new HashMap<String, String>(map);
            ret.put("slot", "true");
            return ret;
        }

        @Override
        public ArrayList<String> getAppList() {
            if (mSlow) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // done
                }
            }
            return new ArrayList<String>(Arrays.asList("com.android.contacts", ""));
        }

        @Override
        public long exchangeDeviceInfo(String name, int ssocketPort, int httpPort, String version) {
            mDeviceInfo = name + " " + ssocketPort + " " + httpPort + " " + version + " from " + CallerInfo.getCaller();
            return 1L << 40;
        }

        @Override
        public void sendBackupList(ArrayList<String> appList) {
            mBackupList = appList;
        }

        @Override
        public void sendBackupDataReady() {
        }

        @Override
        public long getAvailableSpace() {
            return 0;
        }

        @Override
        public void setFileLength(String packageName, int commitlogLength) {
        }

        @Override
        public HashMap<String, String> exchangeData(HashMap<String, String> extra) {
            return extra;
        }

        @Override
        public void operationCanceled() {
        }
    }
}
