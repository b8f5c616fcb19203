/*
 * Runs a Netty 3 HTTP server that answers GET requests with files from this device and records
 * transfer state in LocalDBHelper. onCreate picks the port and builds the shared tables,
 * setAccessList loads the allowed paths and session keys from the database, and startService binds
 * the server. Each accepted connection gets its own HttpStaticFileServerHandler, which calls
 * getFilePath and getFileType to resolve the request URI and setFileProgress and setFileComplete
 * as bytes go out. onDestroy and onCancel both tear down the connections, the handlers and the
 * bootstrap, and can be called more than once.
 */
package com.htc.dnatransfer.legacy.fileserver;

import android.content.Context;

import com.htc.dnatransfer.backupservice.provider.LocalDBHelper;
import com.htc.dnatransfer.legacy.IFrisbeeModule;
import com.htc.dnatransfer.legacy.IFrisbeeService;
import com.htc.dnatransfer.legacy.lib.utils.AvailablePortFinder;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;

public class FileServerModule implements IFrisbeeModule {
    private static final String TAG = FileServerModule.class.getSimpleName();

    private Context mContext;
    private IFrisbeeService mService;

    private ServerBootstrap mBootstrap;
    /**
     * Holds only the bound server channel so shutdownServer can close it; client connections are
     * tracked by each handler instead.
     */
    private DefaultChannelGroup mChannelList;
    /**
     * Set in onCreate and bound by startService; getPort exposes it so the value can be handed to
     * the peer.
     */
    private int mPort;

    private LocalDBHelper mDBHelper;

    private LinkedBlockingQueue<Runnable> mDownloadQueue =
        new LinkedBlockingQueue<Runnable>();
    private ThreadPoolExecutor mDownloadExector;
    /**
     * Paths with a leading separator that /files requests may serve; filled only by setAccessList,
     * so until it runs every /files request resolves to null.
     */
    private ArrayList<String> mAccessList;
    /**
     * Maps the text after the type segment of /secure_files and /agent requests to the path or URI
     * string that is actually served.
     */
    private HashMap<String, String> mSession2PathMap;
    /**
     * One handler per accepted connection, kept so shutdownServer can stop them; guarded by its
     * own monitor because getPipeline may run on a Netty thread while shutdown runs on the
     * caller's thread.
     */
    private ArrayList<HttpStaticFileServerHandler> mHandlers = new ArrayList<HttpStaticFileServerHandler>();

    private boolean mIsSkip = false;

    public static int TYPE_BACKUP = 0;
    public static int TYPE_FILE = 1;

    /**
     * getFileType returns HTTP for any unrecognized first segment, not only files, while
     * getFilePath resolves only the listed segments and returns null for the rest.
     */
    public enum UriType {
        NA, //no type segment in the uri
        HTTP, //regular file, /files
        BACKUP, //full backup, /backup
        SKIP, //skip file, /skipfile
        SECURE_FILE, //secure file, /secure_files
        HTC_AGENT, //htc, /agent
        TEST //test, /testspeed
    }

    public void onCreate(IFrisbeeService service) {
        mService = service;
        mContext = service.getAppContext();

        mPort = AvailablePortFinder.getNextAvailable(5000);

        mChannelList = new DefaultChannelGroup();

        mAccessList = new ArrayList<String>();
        mSession2PathMap = new HashMap<String, String>();
        mDBHelper = new LocalDBHelper(mContext);
    }

    public void onDestroy() {
        releaseClient();
        shutdownServer();
    }

    public void onCancel() {
        releaseClient();
        shutdownServer();
    }

    public IFrisbeeService getService(){
        return mService;
    }

    private void releaseClient() {
        if (mDownloadExector != null) {
            mDownloadExector.shutdownNow();
        }
        mDownloadQueue.clear();
    }

    private void shutdownServer() {
        // Closing the group closes the listening channel first, so no new connections arrive while
        // the handlers are stopped; the wait is capped at 10 seconds.
        mChannelList.close().awaitUninterruptibly(10, TimeUnit.SECONDS);
        mAccessList.clear();

        // mBootstrap is non-null only between startService and the first shutdown, so a second
        // onDestroy or onCancel skips handler and resource teardown.
        if (mBootstrap != null) {
            try {
                synchronized (mHandlers) {
                    for (HttpStaticFileServerHandler handler : mHandlers) {
                        // Each handler closes the connections it saw and shuts down its executor.
                        handler.stop();
                    }
                    mHandlers.clear();
                }
            } catch (Exception e) {
                // An exception here leaves the loop early, but releaseExternalResources below
                // still runs.
                LogUtil.w(TAG, e.getMessage(), e);
            }

            // Releases the two cached thread pools handed to the channel factory in startService.
            mBootstrap.releaseExternalResources();
            mBootstrap = null;
        }
    }

    /**
     * Replaces rather than merges both lookup tables, so new database entries are served only
     * after this is called again.
     */
    public void setAccessList() {
        mAccessList.clear();
        mAccessList.addAll(mDBHelper.getAccessFile());

        mSession2PathMap.clear();
        mSession2PathMap.putAll(mDBHelper.getSession2PathMap());
    }

    /**
     * Requires onCreate first, since it uses mPort and adds the bound channel to mChannelList.
     */
    public void startService() {
        mBootstrap = new ServerBootstrap(
            new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(),
                Executors.newCachedThreadPool()));
        mBootstrap.setPipelineFactory(new FileServerPipelineFactory());
        mBootstrap.setOption("localAddress", new InetSocketAddress(mPort));
        
        Channel channel = mBootstrap.bind();
        mChannelList.add(channel);
    }

    public int getPort() {
        return mPort;
    }

    /**
     * Builds a fresh pipeline for every accepted connection, so each connection has its own
     * handler, mUrl and executor.
     */
    private class FileServerPipelineFactory implements ChannelPipelineFactory {

        public ChannelPipeline getPipeline() throws Exception {
            // Create a default pipeline implementation.
            ChannelPipeline pipeline = Channels.pipeline();

            pipeline.addLast("decoder", new HttpRequestDecoder());
            // Merges a chunked request body of up to 1 MiB (1048576 bytes) into one HttpRequest; a
            // larger body raises TooLongFrameException, which the handler answers with 400.
            pipeline.addLast("aggregator", new HttpChunkAggregator(1048576));
            pipeline.addLast("encoder", new HttpResponseEncoder());
            // Writes from the handler travel toward the head of the pipeline, so they pass through
            // chunkedWriter, which pulls chunked inputs piece by piece, and then through the
            // encoder.
            pipeline.addLast("chunkedWriter", new ChunkedWriteHandler());
            HttpStaticFileServerHandler handler = new HttpStaticFileServerHandler(FileServerModule.this);
            synchronized (mHandlers) {
                mHandlers.add(handler);
            }
            pipeline.addLast("handler", handler);
            return pipeline;
        }
    }

    /**
     * Classifies a request by the segment between the first and second slash after URL decoding:
     * for "/backup/com.foo", indexOf("/", 1) is 7 and the segment "backup" gives BACKUP;
     * "/files/sdcard/a.jpg" and any unknown segment give HTTP; "/nothing" has no second slash and
     * gives NA.
     */
    UriType getFileType(String url) {
        UriType ret = UriType.NA;
        String httpURI;
        try {
            // Decoding happens before splitting, so an encoded %2F counts as a slash.
            httpURI = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            try {
                httpURI = URLDecoder.decode(url, "ISO-8859-1");
            } catch (UnsupportedEncodingException e1) {
                throw new Error();
            }
        }

        int pos = httpURI.indexOf("/", 1);
        if (pos < 0) {
            ret = UriType.NA;
        } else {
            String type = httpURI.substring(1, pos);

            if ("backup".equals(type)) {
                ret = UriType.BACKUP;
            } else if ("skipfile".equals(type)) {
                ret = UriType.SKIP;
            } else if ("testspeed".equals(type)) {
                ret = UriType.TEST;
            } else if ("secure_files".equals(type)) {
                ret = UriType.SECURE_FILE;
            } else if ("agent".equals(type)) {
                ret = UriType.HTC_AGENT;
            } else {
                ret = UriType.HTTP;
            }

        }

        return ret;
    }

    /**
     * Returns the local path a request may serve, or null if it is not allowed. backup names a
     * file in the app's private files directory, files must match an access-list entry,
     * secure_files and agent are looked up in the session map, and skipfile marks the file
     * complete in the database and returns null, so the handler answers 403; any other type also
     * returns null.
     */
    String getFilePath(String url) {
        String ret = null;
        mIsSkip = false;
        String httpURI;
        try {
            httpURI = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            try {
                httpURI = URLDecoder.decode(url, "ISO-8859-1");
            } catch (UnsupportedEncodingException e1) {
                throw new Error();
            }
        }

        int pos = httpURI.indexOf("/", 1);
        if (pos >= 0) {
            String type = httpURI.substring(1, pos);
            String path = httpURI.substring(pos + 1);
            // Converts URL slashes to the platform separator so the string compares against
            // access-list entries as stored.
            path = path.replace('/', File.separatorChar);

            LogUtil.d(TAG, "type=", type, " path=", path);
            if (type.equals("backup")) {
                ret = mContext.getFileStreamPath(path).getAbsolutePath();
            } else if (type.equals("files")) {
                // Example: "/files/sdcard/a.jpg" gives path "sdcard/a.jpg", and the lookup is for
                // "/sdcard/a.jpg".
                if (mAccessList.contains(File.separator + path)) {
                    ret = File.separator + path;
                } else {
                    LogUtil.d(TAG, "not in access list ", path);
                }
            } else if (type.equals("secure_files") || type.equals("agent")) {
                if (mSession2PathMap.containsKey(path)) {
                    ret = mSession2PathMap.get(path);
                } else {
                    LogUtil.e(TAG, "not in session list ", path);
                }
            } else if (type.equals("skipfile")) {
                // mark the skipped file as complete without serving it
                mDBHelper.setFileComplete(File.separator + path);
                mIsSkip = true;
            }
        }
        return ret;
    }

    /**
     * Receives progress from the handler's write listeners. TEST keeps only the first nonzero
     * offset seen; HTTP writes to the database at most once per mebibyte boundary; BACKUP only
     * records 100 percent for an empty backup file.
     */
    public void setFileProgress(UriType type, String path, long current, long total) {
        //find out the target
        if (type == UriType.TEST) {
            if (mFirstProgress == 0) {
                mFirstProgress = current;
            }
        } else if (type == UriType.HTTP) {
            // Example: current 3,500,000 gives gap 3, and the next database write happens once
            // current reaches 4,194,304; mGap starts at -1, so the first HTTP call always writes,
            // and it is one field shared by every transfer.
            int gap = (int) (current / 1048576L);
            if (gap != mGap) {
                mDBHelper.updateAccessFileProgress(path, current, total);
                mGap = gap;
            }
        } else if (type == UriType.BACKUP) {
            // Example: "…/files/com.foo.secure" yields "com.foo", so secure and plain backups
            // report under the same package name.
            int startPos = path.lastIndexOf("/");
            String packageName = path.substring(startPos + 1);
            LogUtil.d(TAG, "packageName=", packageName);
            if (packageName.endsWith(".secure")) {
                packageName = packageName.substring(0, packageName.lastIndexOf("."));
            }
            // Nonzero totals cause no database update in this branch.
            if (total == 0) {
                LogUtil.e(TAG, "error, backup file size=0");
                mDBHelper.updateFileProgress(packageName, 0, 0, 100);//progress
            }
        }
    }

    private int mGap = -1;
    private long mFirstProgress = 0;

    /**
     * Only HTTP downloads reach the database here; other types are only logged.
     */
    public void setFileComplete(UriType type, String path) {
        //find out the target
        LogUtil.d(TAG, "setFileComplete=", type, " ,", path);
        if (type == UriType.TEST) {

        } else if (type == UriType.HTTP) {
            mDBHelper.setFileComplete(path);
        }
    }

    /**
     * Called by the handler's sendError before each error response; it only logs the status code
     * and URI.
     */
    void handleError(int code, String url) {
        LogUtil.d(TAG, "handleError= ", code, url);

    }
}
