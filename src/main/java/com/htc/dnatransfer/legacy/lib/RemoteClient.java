/*
 * Turns each proxy call into a numbered request frame on one socket and matches answers back by
 * id. connect opens the socket and starts a daemon reader. call registers a queue in mPending
 * under a fresh id, writes the request under the instance lock and waits on that queue.
 * readAnswers puts each response into the queue of its id; when the link fails, it clears
 * mConnected and puts the IOException into every waiting queue. Only the method name and arguments
 * are sent, so the service picks the method by name alone. connect must come before any call.
 */
package com.htc.dnatransfer.legacy.lib;

import android.os.RemoteException;

import com.htc.dnatransfer.legacy.lib.exception.RpcTimeoutException;
import com.htc.dnatransfer.legacy.utils.EasyUtil;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.Key;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Calls a RemoteService through a proxy of its interface (frame format in {@link Wire}). A
 * RemoteException thrown by the remote method is thrown again; a method the service does not serve
 * gives UndeclaredThrowableException; no answer within the timeout gives RpcTimeoutException; a
 * broken link gives RemoteException and leaves {@link #isConnected()} false.
 */
public class RemoteClient {
    private static final String TAG = RemoteClient.class.getSimpleName();
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final long CALL_TIMEOUT = 30 * 1000;

    private final String mHost;
    private final int mPort;
    private final RemoteService.EncryptionOption mOption;
    private volatile Key mKey;
    /** How long a call waits for its answer, in milliseconds. */
    long mTimeout = CALL_TIMEOUT;

    private Socket mSocket;
    private DataOutputStream mOut;
    private volatile boolean mConnected;
    /**
     * Ids start at 1 and are shared by all threads; they only pair an answer with its queue in
     * mPending.
     */
    private final AtomicInteger mNextId = new AtomicInteger();
    /** Calls waiting for their answer: a Wire.Response, or the IOException that broke the link. */
    private final ConcurrentHashMap<Integer, BlockingQueue<Object>> mPending =
            new ConcurrentHashMap<Integer, BlockingQueue<Object>>();

    public RemoteClient(String host, int port) {
        this(host, port, RemoteService.EncryptionOption.NONE);
    }

    public RemoteClient(String host, int port, RemoteService.EncryptionOption option) {
        mHost = host;
        mPort = port;
        mOption = option;
    }

    public void setKey(Key key) {
        mKey = key;
    }

    /**
     * Does nothing when already linked. After a broken or closed link it opens a new socket; the
     * old reader then finds mSocket replaced and leaves the new link's calls alone.
     */
    public synchronized void connect() throws RemoteException {
        if (mConnected) {
            return;
        }
        final Socket socket = new Socket();
        final DataInputStream in;
        try {
            socket.connect(new InetSocketAddress(mHost, mPort), CONNECT_TIMEOUT);
            socket.setTcpNoDelay(true);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            // mOut is set before mConnected turns true, so a call that sees the link up has a
            // stream to write to.
            mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        } catch (IOException | IllegalArgumentException e) {
            EasyUtil.close(socket);
            throw remoteException("cannot connect to " + mHost + ":" + mPort, e);
        }
        mSocket = socket;
        mConnected = true;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readAnswers(socket, in);
            }
        }, TAG + "-" + mHost + ":" + mPort);
        // A daemon thread, so a read that hangs never keeps the process alive.
        reader.setDaemon(true);
        reader.start();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public synchronized void disconnect() {
        mConnected = false;
        // Closing the socket makes the reader's read fail, and the reader then fails every pending
        // call.
        EasyUtil.close(mSocket);
    }

    @SuppressWarnings("unchecked")
    public <T> T getRemoteProxy(Class<T> remoteInterface) {
        return (T) Proxy.newProxyInstance(remoteInterface.getClassLoader(), new Class<?>[] {remoteInterface},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // equals, hashCode and toString run on this client locally and never go
                        // over the wire.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(RemoteClient.this, args);
                        }
                        return call(method.getName(), args);
                    }
                });
    }

    private Key getKey() {
        return mOption == RemoteService.EncryptionOption.ENCRYPT ? mKey : null;
    }

    private Object call(String methodName, Object[] args) throws RemoteException {
        Wire.Request request = new Wire.Request();
        request.id = mNextId.incrementAndGet();
        request.method = methodName;
        request.args = new ArrayList<Wire.Value>();
        if (args != null) {
            for (Object arg : args) {
                // Each argument goes in a Wire.Value so a null still takes its slot; a proxy
                // method without parameters gives args null and so an empty list.
                request.args.add(Wire.wrap(arg));
            }
        }
        BlockingQueue<Object> answer = new LinkedBlockingQueue<Object>();
        // Registered before the write, so an answer that comes back at once already finds its
        // queue.
        mPending.put(request.id, answer);
        try {
            // The reader clears mConnected before it fails the pending calls, so a call that
            // registered after that sees it here.
            if (!mConnected) {
                throw new RemoteException("not connected to " + mHost + ":" + mPort);
            }
            try {
                // One lock for all writers keeps the frames of concurrent calls from interleaving
                // on mOut and orders them against connect and disconnect.
                synchronized (this) {
                    Wire.write(mOut, request, Wire.REQUEST, getKey());
                }
            } catch (IOException e) {
                disconnect();
                throw remoteException(methodName + " not sent", e);
            }
            Object got;
            try {
                // Example: with the default 30000 ms, an answer arriving after 30 s finds no
                // queue, since finally has removed it, and the reader logs it as dropped.
                got = answer.poll(mTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw remoteException(methodName + " interrupted", e);
            }
            if (got == null) {
                throw new RpcTimeoutException(methodName + " got no answer in " + mTimeout + " ms");
            }
            if (got instanceof IOException) {
                throw remoteException(methodName + ": link broken", (IOException) got);
            }
            Wire.Response response = (Wire.Response) got;
            // REMOTE_EXCEPTION and FAILURE both end in the default branch as a plain
            // RemoteException carrying the service's message.
            switch (response.status) {
                case Wire.OK:
                    return response.result;
                case Wire.NO_METHOD:
                    throw new UndeclaredThrowableException(new NoSuchMethodException(response.message),
                            "remote side has no method " + response.message);
                default:
                    throw new RemoteException(response.message);
            }
        } finally {
            mPending.remove(request.id);
        }
    }

    private void readAnswers(Socket socket, DataInputStream in) {
        IOException broken;
        try {
            while (true) {
                // The key is looked up per frame, so a setKey takes effect from the next answer
                // read.
                Wire.Response response = Wire.read(in, Wire.RESPONSE, getKey());
                BlockingQueue<Object> answer = mPending.get(response.id);
                if (answer != null) {
                    // The queue is unbounded, so offer never blocks the reader.
                    answer.offer(response);
                } else {
                    LogUtil.w(TAG, "dropped a late answer, call ", response.id);
                }
            }
        } catch (IOException e) {
            broken = e;
        } catch (RuntimeException e) {
            // a frame that does not parse: the link cannot be trusted any more
            broken = new IOException("bad answer: " + e, e);
        }
        LogUtil.v(TAG, "link to ", mHost, ":", mPort, " closed: ", broken);
        EasyUtil.close(socket);
        // Same lock as connect, so a reconnect cannot slip in between the check and the failing of
        // calls.
        synchronized (this) {
            // A reconnect has replaced this link: its calls are not this reader's.
            if (mSocket == socket) {
                mConnected = false;
                for (BlockingQueue<Object> answer : mPending.values()) {
                    answer.offer(broken);
                }
            }
        }
    }

    private static RemoteException remoteException(String message, Exception cause) {
        // The cause's text is appended to the message, and the cause itself is attached with
        // initCause.
        RemoteException e = new RemoteException(message + ": " + cause);
        e.initCause(cause);
        return e;
    }
}
