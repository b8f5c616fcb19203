/*
 * Wraps an InputStream as Netty chunked input and reports to one optional listener: progress after
 * every non-null chunk, completion when closed, each with a null future.
 */
package com.htc.dnatransfer.legacy.fileserver;

import java.io.InputStream;

import org.jboss.netty.channel.ChannelFutureProgressListener;
import org.jboss.netty.handler.stream.ChunkedStream;

public class FrisbeeChunkedStream extends ChunkedStream {

    private static final String TAG = FrisbeeChunkedStream.class.getSimpleName();
    private ChannelFutureProgressListener mListener;

    /**
     * Supplied by the caller because a stream has no length of its own; progress reports the bytes
     * read so far against it, which for encrypted streams is the padded size.
     */
    private long mTotal;

    public FrisbeeChunkedStream(InputStream in, long total) {
        super(in);
        mTotal = total;
    }

    public void setProgressListener(ChannelFutureProgressListener listener) {
        mListener = listener;
    }

    public void close() throws Exception {
        super.close();
        if (mListener != null) {
            mListener.operationComplete(null);
        }
    }

    @Override
    public Object nextChunk() throws Exception {
        Object ret = super.nextChunk();
        if (ret != null && mListener != null) {
            mListener.operationProgressed(null, 0, getTransferredBytes(), mTotal);
        }
        return ret;
    }
}
