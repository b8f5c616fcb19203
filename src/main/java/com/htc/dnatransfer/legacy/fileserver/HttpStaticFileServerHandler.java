/*
 * Serves one HTTP connection of the file server: each GET request is resolved through
 * FileServerModule and either answered with a 200 header carrying Content-Length followed by the
 * body, or rejected with a plain-text error that closes the connection. Plain files up to
 * Integer.MAX_VALUE - 1 bytes go out as a zero-copy DefaultFileRegion and larger ones as 256 KiB
 * FrisbeeChunkedFile chunks. Session files, agent URIs and missing .secure files are streamed as a
 * FrisbeeChunkedStream, encrypted where needed. Write listeners report progress and completion
 * back to the module, and stop() closes every channel the handler has seen and shuts its executor
 * down.
 */
package com.htc.dnatransfer.legacy.fileserver;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;

import com.htc.dnatransfer.legacy.IFrisbeeService;
import com.htc.dnatransfer.legacy.rpc.RpcModule;
import com.htc.dnatransfer.legacy.utils.BuildUtil;
import com.htc.dnatransfer.legacy.utils.EasyUtil;
import com.htc.dnatransfer.legacy.utils.FrisbeeExecutor;
import com.htc.dnatransfer.legacy.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.security.Key;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelFutureProgressListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.DefaultFileRegion;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

public class HttpStaticFileServerHandler extends SimpleChannelUpstreamHandler {
    private static final String TAG = HttpStaticFileServerHandler.class.getSimpleName();
    private FileServerModule mModual;
    /**
     * URI of the most recent request on this connection, also used by exceptionCaught; null until
     * a request has been decoded.
     */
    private String mUrl;
    /**
     * Channels opened through this handler; because the pipeline factory builds one handler per
     * connection, it normally holds one channel.
     */
    private DefaultChannelGroup allChannels;
    /**
     * Read once when the handler is built and given to both secure stream variants.
     */
    private Key mKey;
    /**
     * Passed to the secure input streams and shut down by stop().
     */
    private FrisbeeExecutor mExecutor = new FrisbeeExecutor(1, 1, 8, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    /**
     * Runs for every accepted connection, so the RpcModule and its key must be available before
     * any client connects.
     */
    public HttpStaticFileServerHandler(FileServerModule modual) {
        mModual = modual;
        allChannels = new DefaultChannelGroup();
        IFrisbeeService service = mModual.getService();
        RpcModule rpcModule = service.getModule(RpcModule.class);
        mKey = rpcModule.getKey();
    }

    @Override
    public void channelOpen(ChannelHandlerContext ctx,
            ChannelStateEvent e) throws Exception {
        super.channelOpen(ctx, e);
        // Recorded so stop() can close it.
        allChannels.add(e.getChannel());
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // The aggregator earlier in the pipeline ensures a complete HttpRequest arrives here,
        // never a bare chunk.
        HttpRequest request = (HttpRequest) e.getMessage();
        mUrl = request.getUri();
        // A canceled service gets 503 before any path lookup or database write.
        if (mModual.getService().isCanceled()) {
            sendError(ctx, HttpResponseStatus.SERVICE_UNAVAILABLE, mUrl);
            return;
        }
        if (request.getMethod() != HttpMethod.GET) {
            sendError(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED, mUrl);
            return;
        }

        // Resolved before the type, so a skipfile request updates the database and then ends with
        // 403 here, as does any path missing from the access list or session map.
        final String path = mModual.getFilePath(mUrl);
        if (path == null) {
            sendError(ctx, HttpResponseStatus.FORBIDDEN, mUrl);
            return;
        }
        final FileServerModule.UriType fileType = mModual.getFileType(mUrl);
        LogUtil.v(TAG, "Path: ", path);
        // backup and files paths name real files on disk; secure_files and agent values are
        // handled as URIs in the else branch.
        if (!(fileType == FileServerModule.UriType.SECURE_FILE
                || fileType == FileServerModule.UriType.HTC_AGENT)) {
            File file = new File(path);
            if (file.exists()) {
                if (!file.isFile()) {
                    sendError(ctx, HttpResponseStatus.FORBIDDEN, mUrl);
                    return;
                }
            } else {
                // Example: a missing "…/files/com.foo.secure" is served from "…/files/com.foo"
                // encrypted; if that file is also missing or handleUrlFromHtcAgent refuses it, the
                // answer is 404.
                if (path.endsWith(".secure")) {
                    // serve the unencrypted file encrypted on the fly
                    String rawPath = path.substring(0, path.lastIndexOf("."));
                    File rawFile = new File(rawPath);
                    boolean existed = rawFile.exists();
                    if (existed) {
                        Uri uri = Uri.fromFile(rawFile);
                        existed = handleUrlFromHtcAgent(ctx, e, request, uri, true);
                    }
                    if (!existed) {
                        sendError(ctx, HttpResponseStatus.NOT_FOUND, mUrl);
                    }
                    return;
                } else {
                    sendError(ctx, HttpResponseStatus.NOT_FOUND, mUrl);
                    return;
                }
            }

            RandomAccessFile raf;
            try {
                // The file can still vanish between exists() and opening, which is why a failure
                // here also gives 404.
                raf = new RandomAccessFile(file, "r");
            } catch (FileNotFoundException fnfe) {
                sendError(ctx, HttpResponseStatus.NOT_FOUND, mUrl);
                return;
            }

            long fileLength = raf.length();
            // Content-Length comes from the same RandomAccessFile that supplies the channel for
            // the body.
            HttpResponse response = createHttpResponseOK(fileLength);
            Channel ch = e.getChannel();
            // Write the initial response
            ch.write(response);

            // Write the content
            final ChannelFuture writeFuture;
            final RandomAccessFile rraf = raf;
            final DefaultFileRegion region;
            // Files above 2147483646 bytes use chunked NIO reads instead of a DefaultFileRegion.
            boolean largeFile = (raf.length() > Integer.MAX_VALUE - 1) ? true : false;
            FileChannel fc = raf.getChannel();
            // Progress arrives after each 256 KiB chunk, and completion comes from the chunked
            // file's close(), which marks the download complete and closes the RandomAccessFile.
            if (largeFile) {
                FrisbeeChunkedFile frisbeeFile = new FrisbeeChunkedFile(raf.getChannel());
                frisbeeFile.setProgressListener(new ChannelFutureProgressListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) {
                        mModual.setFileComplete(fileType, path);
                        EasyUtil.close(rraf);
                    }

                    @Override
                    public void operationProgressed(ChannelFuture future, long amount, long current,
                            long total) {
                        LogUtil.d(TAG, "path=", path, ",current=", current, ",total=", total,
                                ",amount=", amount);
                        mModual.setFileProgress(fileType, path, current, total);
                    }
                });
                writeFuture = ch.write(frisbeeFile);
            } else {
                // Zero-copy transfer of the whole file; progress and completion come from the
                // write future itself.
                region = new DefaultFileRegion(fc, 0, fileLength);
                writeFuture = ch.write(region);
                writeFuture.addListener(new ChannelFutureProgressListener() {

                    @Override
                    public void operationComplete(ChannelFuture future) {
                        // The region is released whether the write succeeded or failed, but the
                        // download is marked complete only on success.
                        region.releaseExternalResources();
                        if (future.isSuccess()) {
                            mModual.setFileComplete(fileType, path);
                        }
                    }

                    @Override
                    public void operationProgressed(ChannelFuture future, long amount, long current,
                            long total) {
                        LogUtil.d(TAG, "path=", path, ",current=", current, ",total=", total,
                                ",amount=", amount);
                        mModual.setFileProgress(fileType, path, current, total);
                    }
                });
            }

            // Decide whether to close the connection or not.
            if (largeFile || !HttpHeaders.isKeepAlive(request)) {
                // Close the connection when the whole content is written out.
                writeFuture.addListener(ChannelFutureListener.CLOSE);
            }
        } else {
            // For secure_files and agent requests the session-map value is a URI string rather
            // than a plain path.
            boolean ret = false;
            if (fileType == FileServerModule.UriType.SECURE_FILE) {
                String rawPath = path.replace("file://", "");
                File rawFile = new File(rawPath);
                if (rawFile.exists()) {
                    Uri uri = Uri.fromFile(rawFile);
                    ret = handleUrlFromHtcAgent(ctx, e, request, uri,
                            (fileType == FileServerModule.UriType.SECURE_FILE));
                }
            } else {
                // Agent values are parsed as they stand and sent unencrypted, because needEncrypt
                // evaluates to false for HTC_AGENT.
                Uri uri = Uri.parse(path);
                ret = handleUrlFromHtcAgent(ctx, e, request, uri,
                        (fileType == FileServerModule.UriType.SECURE_FILE));
            }
            // False means an unsupported scheme or a missing file; nothing has been written yet,
            // so a 404 can still be sent.
            if (!ret) {
                sendError(ctx, HttpResponseStatus.NOT_FOUND, mUrl);
                return;
            }
        }
    }

    /**
     * Streams a file: URI as the response body, optionally encrypted, and returns true once the
     * header and body are queued; content: and other schemes are logged and return false with
     * nothing written, leaving the error response to the caller. Progress here is only logged,
     * with no database update.
     */
    private boolean handleUrlFromHtcAgent(ChannelHandlerContext ctx, MessageEvent e,
            HttpRequest request, Uri uri, boolean needEncrypt) throws Exception {
        boolean ret = false;
        String scheme = uri.getScheme();
        InputStream fis = null;
        long fileLength = 0;
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            File file = new File(uri.getPath());
            if (file.exists()) {
                fileLength = file.length();
                FileInputStream rawStream = new FileInputStream(file);
                fis = rawStream;
                // When encrypting, Content-Length becomes the next multiple of 16 above the raw
                // size: 100 bytes gives 112, and 32 bytes gives 48, because a whole block is added
                // when the size is already aligned.
                if (needEncrypt) {
                    // Devices on the Froyo API level get SecureInputStreamLegacy; all others get
                    // SecureInputStream.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO) {
                        fis = new SecureInputStreamLegacy(mKey, BuildUtil.getModelName(), rawStream,
                                mExecutor);
                    } else {
                        fis = new SecureInputStream(mKey, BuildUtil.getModelName(), rawStream, mExecutor);
                    }
                    // encrypted size is padded to the next full 16-byte block
                    fileLength = (fileLength / 16 + 1) * 16;
                }
                ret = true;
            }
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            LogUtil.w(TAG, "we don't support uri in download apk");
        } else {
            LogUtil.w(TAG, "No Scheme");
        }
        if (ret) {
            final Uri url = uri;
            // The length must match what the stream will produce, so the encrypted size is used
            // when needEncrypt is set.
            HttpResponse response = createHttpResponseOK(fileLength);
            Channel ch = e.getChannel();
            // Write the initial response
            ch.write(response);
            // Write the content
            FrisbeeChunkedStream frisbeeFile = new FrisbeeChunkedStream(fis, fileLength);
            frisbeeFile.setProgressListener(new ChannelFutureProgressListener() {
                @Override
                public void operationComplete(ChannelFuture future) {

                }

                @Override
                public void operationProgressed(ChannelFuture future, long amount, long current,
                        long total) {
                    LogUtil.d(TAG, "path=", url, ",current=", current, ",total=", total, ",amount=",
                            amount);

                }
            });
            // Unlike large plain files, the connection stays open afterwards when the client asked
            // for keep-alive.
            ChannelFuture sendFileFuture = ch.write(frisbeeFile);

            // Decide whether to close the connection or not.
            if (!HttpHeaders.isKeepAlive(request)) {
                // Close the connection when the whole content is written out.
                sendFileFuture.addListener(ChannelFutureListener.CLOSE);
            }
        }
        return ret;
    }

    /**
     * Content-Length must equal the bytes the body actually writes, which is why callers pass the
     * padded size for encrypted streams.
     */
    private HttpResponse createHttpResponseOK(long fileLength) {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        HttpHeaders.setContentLength(response, fileLength);
        response.setHeader("Content-Type", "application/octet-stream");
        return response;
    }

    /**
     * TooLongFrameException comes from the 1 MiB request aggregator and is answered with 400 even
     * if the channel is no longer connected; any other failure gets 500 only while the channel is
     * still connected.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        Channel ch = e.getChannel();
        Throwable cause = e.getCause();
        LogUtil.w(TAG, cause.getMessage(), cause);
        if (cause instanceof TooLongFrameException) {
            sendError(ctx, HttpResponseStatus.BAD_REQUEST, mUrl);
            return;
        }
        if (ch.isConnected()) {
            sendError(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, mUrl);
        }
    }

    /**
     * Every error response closes the connection once written, so keep-alive ends on any failure;
     * the body is "Failure: " followed by the status text.
     */
    private void sendError(ChannelHandlerContext ctx, HttpResponseStatus status, String uri) {
        mModual.handleError(status.getCode(), uri);
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
        response.setHeader("Content-Type", "text/plain; charset=UTF-8");
        response.setContent(ChannelBuffers.copiedBuffer("Failure: " + status.toString() + "\r\n", CharsetUtil.UTF_8));

        // Close the connection as soon as the error message is sent.
        ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * Called by FileServerModule.shutdownServer; waits up to 10 seconds for the channels to close,
     * then shuts down the executor used by the secure streams.
     */
    public void stop() {
        allChannels.close().awaitUninterruptibly(10, TimeUnit.SECONDS);
        mExecutor.shutdown();
    }
}
