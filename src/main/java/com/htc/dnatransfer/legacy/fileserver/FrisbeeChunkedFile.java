/*
 * Sends a file channel in 256 KiB (262144-byte) chunks and reports to one optional listener:
 * operationProgressed after every non-null chunk with the current and end offsets, and
 * operationComplete when the input is closed. Both calls pass a null future, and progress always
 * passes an amount of 0.
 */
package com.htc.dnatransfer.legacy.fileserver;

import java.io.IOException;
import java.nio.channels.FileChannel;

import org.jboss.netty.channel.ChannelFutureProgressListener;
import org.jboss.netty.handler.stream.ChunkedNioFile;

public class FrisbeeChunkedFile extends ChunkedNioFile {
    private static final String TAG = FrisbeeChunkedFile.class.getSimpleName();

    private ChannelFutureProgressListener mListener;

    public FrisbeeChunkedFile(FileChannel in) throws IOException {
        super(in, 256*1024);
    }

    public void setProgressListener(ChannelFutureProgressListener listener) {
        mListener = listener;
    }

    /**
     * Completion fires from close(), when the chunked writer releases the file, not from a write
     * future.
     */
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
            mListener.operationProgressed(null, 0, getCurrentOffset(), getEndOffset());
        }
        return ret;
    }
}
