/*
 * start binds the port and runs an acceptor thread that hands each accepted socket to its own
 * daemon worker. serve then loops: it reads a request, runs it through call and writes the
 * response, until the connection ends. mConnections, guarded by the instance lock, holds the live
 * sockets so stop can close them all. call finds the method by name in the ReflectionCache,
 * unwraps the arguments and invokes the method on mImpl. It turns every outcome into a Wire
 * status, never an exception. setKey must match the client's key, since with ENCRYPT every frame
 * is sealed with it.
 */
package com.htc.dnatransfer.legacy.lib;

import android.os.RemoteException;

import com.htc.dnatransfer.legacy.lib.utils.CallerInfo;
import com.htc.dnatransfer.legacy.lib.utils.ReflectionCache;
import com.htc.dnatransfer.legacy.utils.EasyUtil;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Key;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves the @Remote methods of an interface on a TCP port (frame format in {@link Wire}). Each
 * connection gets its own thread, which answers its calls in order. While a call runs,
 * {@link CallerInfo#getCaller()} is the caller's IP address, so the implementation can call back.
 */
public class RemoteService {
    private static final String TAG = RemoteService.class.getSimpleName();

    public enum EncryptionOption {
        NONE,
        /** Every frame AES-encrypted with the key given by setKey. */
        ENCRYPT
    }

    private final Object mImpl;
    private final int mPort;
    private final ReflectionCache mCache;
    private final EncryptionOption mOption;
    private volatile Key mKey;
    private ServerSocket mServerSocket;
    private Thread mAcceptor;
    private final Set<Socket> mConnections = new HashSet<Socket>();

    public RemoteService(Class<?> remoteInterface, Object impl, int port) {
        this(remoteInterface, impl, port, EncryptionOption.NONE);
    }

    public RemoteService(Class<?> remoteInterface, Object impl, int port, EncryptionOption option) {
        mImpl = impl;
        mPort = port;
        mOption = option;
        mCache = new ReflectionCache(remoteInterface);
    }

    public void setKey(Key key) {
        mKey = key;
    }

    public synchronized void start() throws IOException {
        final ServerSocket serverSocket = new ServerSocket();
        // Set before bind so a port still held by a recently closed connection can be bound again.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(mPort));
        mServerSocket = serverSocket;
        LogUtil.v(TAG, "listening on ", mPort);
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    final Socket socket;
                    try {
                        // accept fails once stop closes the server socket, and that is how this
                        // loop ends.
                        socket = serverSocket.accept();
                    } catch (IOException e) {
                        LogUtil.v(TAG, "stopped listening on ", mPort);
                        return;
                    }
                    // False when stop ran between accept and here; the socket is then closed and
                    // the acceptor quits.
                    if (!addConnection(socket)) {
                        return;
                    }
                    Thread worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            serve(socket);
                        }
                    }, TAG + "-" + mPort + "-" + socket.getPort());
                    worker.setDaemon(true);
                    worker.start();
                }
            }
        }, TAG + "-" + mPort);
        acceptor.setDaemon(true);
        acceptor.start();
        mAcceptor = acceptor;
    }

    /** Stops listening and closes every open connection; their callers see a broken link. */
    public void stop() {
        Thread acceptor;
        synchronized (this) {
            EasyUtil.close(mServerSocket);
            mServerSocket = null;
            // Sharing the lock with addConnection means a socket accepted meanwhile is either
            // closed here or refused there.
            for (Socket socket : mConnections) {
                EasyUtil.close(socket);
            }
            mConnections.clear();
            acceptor = mAcceptor;
            mAcceptor = null;
        }
        // the system frees the port only once the acceptor has left accept()
        if (acceptor != null && acceptor != Thread.currentThread()) {
            try {
                acceptor.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private synchronized boolean addConnection(Socket socket) {
        if (mServerSocket == null) {
            EasyUtil.close(socket);
            return false;
        }
        mConnections.add(socket);
        return true;
    }

    private synchronized void removeConnection(Socket socket) {
        mConnections.remove(socket);
    }

    private Key getKey() {
        return mOption == EncryptionOption.ENCRYPT ? mKey : null;
    }

    private void serve(Socket socket) {
        // The IP text, computed once, is what CallerInfo holds for each call on this connection.
        String caller = socket.getInetAddress().getHostAddress();
        try {
            socket.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                Wire.Request request = Wire.read(in, Wire.REQUEST, getKey());
                Wire.Response response = call(request, caller);
                // Calls on one connection run strictly in turn: the next request is not read
                // before this answer is written.
                Wire.write(out, response, Wire.RESPONSE, getKey());
            }
        } catch (EOFException e) {
            LogUtil.v(TAG, "connection closed by ", caller);
        } catch (IOException e) {
            LogUtil.w(TAG, "connection from ", caller, " ended: ", e.getMessage());
        } catch (RuntimeException e) {
            // a frame that does not parse or a result that cannot be written; on Android an
            // uncaught exception here would end the app
            LogUtil.w(TAG, "connection from ", caller, " dropped: ", e);
        } finally {
            EasyUtil.close(socket);
            // Runs on every way out, so stop never sees a finished connection.
            removeConnection(socket);
        }
    }

    private Wire.Response call(Wire.Request request, String caller) {
        Wire.Response response = new Wire.Response();
        response.id = request.id;
        // The lookup is by name only, since the request carries no parameter types.
        Method method = mCache.getMethodMethod(request.method);
        if (method == null) {
            LogUtil.w(TAG, "no remote method ", request.method);
            response.status = Wire.NO_METHOD;
            response.message = request.method;
            return response;
        }
        ArrayList<Wire.Value> values = request.args;
        // A missing args list gives zero arguments; a null argument stays null.
        Object[] args = new Object[values == null ? 0 : values.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = values.get(i).value;
        }
        // Cleared in finally, so no caller is left set after any outcome.
        CallerInfo.setCaller(caller);
        try {
            // A wrong number or type of arguments makes invoke throw IllegalArgumentException,
            // which is answered below as FAILURE.
            response.result = method.invoke(mImpl, args);
            response.status = Wire.OK;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            LogUtil.w(TAG, request.method, " threw ", cause);
            response.status = cause instanceof RemoteException ? Wire.REMOTE_EXCEPTION : Wire.FAILURE;
            // Example: RemoteException("busy") sends "busy", while IllegalStateException("x")
            // sends "java.lang.IllegalStateException: x".
            response.message = cause instanceof RemoteException ? cause.getMessage() : cause.toString();
        } catch (Exception e) {
            LogUtil.w(TAG, request.method, " cannot be called: ", e);
            response.status = Wire.FAILURE;
            response.message = e.toString();
        } finally {
            CallerInfo.setCaller(null);
        }
        return response;
    }
}
