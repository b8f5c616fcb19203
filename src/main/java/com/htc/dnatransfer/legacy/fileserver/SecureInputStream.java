/*
 * Produces the encrypted bytes of an input stream in 64 KiB steps. The constructor starts
 * mEncryptNext on the executor, and read takes each finished chunk from its Future, then submits
 * the next task unless the previous one met the end. Only one task runs at a time, because the
 * next is submitted only after get has returned the last. So while it runs, the task alone uses
 * mRaw and the cipher, and read never touches them. The executor must be able to run a task while
 * the caller blocks in read.
 */
package com.htc.dnatransfer.legacy.fileserver;

import com.htc.dnatransfer.legacy.utils.AESUtil;
import com.htc.dnatransfer.legacy.utils.FrisbeeExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.crypto.Cipher;

/**
 * The input encrypted with the session key (AESUtil's mode, PKCS5 padding): an n-byte input gives
 * exactly (n / 16 + 1) * 16 bytes. For a CBC key the IV is the MD5 digest of the sender's model name
 * (UTF-8), which the receiver has from exchangeDeviceInfo. The executor encrypts the next chunk
 * while the current one is read.
 */
public class SecureInputStream extends InputStream {
    private static final int CHUNK_SIZE = 64 * 1024;

    private final InputStream mIn;
    private final Cipher mCipher;
    private final FrisbeeExecutor mExecutor;
    private final byte[] mRaw = new byte[CHUNK_SIZE];
    /** Set by the task that met the end of the input. */
    private boolean mLast;
    private Future<byte[]> mNext;
    /**
     * Starts empty with mPos 0, so the first read fetches the first chunk.
     */
    private byte[] mChunk = new byte[0];
    private int mPos;

    private final Callable<byte[]> mEncryptNext = new Callable<byte[]>() {
        @Override
        public byte[] call() throws Exception {
            int length = 0;
            int read;
            // Fills the chunk fully unless the input ends, so a short chunk always means the end
            // of the input.
            while (length < CHUNK_SIZE && (read = mIn.read(mRaw, length, CHUNK_SIZE - length)) != -1) {
                length += read;
            }
            // Example: an input of exactly 65536 bytes goes through update in full; the next task
            // then reads 0 bytes, and doFinal emits just the 16-byte padding block.
            if (length < CHUNK_SIZE) {
                mLast = true;
                return mCipher.doFinal(mRaw, 0, length);
            }
            byte[] out = mCipher.update(mRaw, 0, length);
            return out == null ? new byte[0] : out;
        }
    };

    public SecureInputStream(Key key, String modelName, InputStream in, FrisbeeExecutor executor)
            throws GeneralSecurityException {
        mIn = in;
        mExecutor = executor;
        byte[] iv = MessageDigest.getInstance("MD5").digest(modelName.getBytes(Charset.forName("UTF-8")));
        mCipher = AESUtil.getCipher(Cipher.ENCRYPT_MODE, key, iv);
        mNext = mExecutor.submit(mEncryptNext);
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // A loop rather than an if, so an empty chunk is skipped; mNext null means the final chunk
        // has been handed out or the stream was closed.
        while (mPos == mChunk.length) {
            if (mNext == null) {
                return -1;
            }
            try {
                mChunk = mNext.get();
            } catch (ExecutionException e) {
                throw new IOException("encryption failed: " + e.getCause(), e.getCause());
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            mPos = 0;
            mNext = mLast ? null : mExecutor.submit(mEncryptNext);
        }
        int count = Math.min(len, mChunk.length - mPos);
        System.arraycopy(mChunk, mPos, b, off, count);
        mPos += count;
        return count;
    }

    @Override
    public int available() {
        return mChunk.length - mPos;
    }

    @Override
    public void close() throws IOException {
        if (mNext != null) {
            mNext.cancel(false);
            mNext = null;
        }
        mIn.close();
    }
}
