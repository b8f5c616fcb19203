/*
 * Replaces BackupDataOutput's native writer under Robolectric. Each constructed writer gets a
 * handle to a channel on the caller's descriptor, and the key prefix set on it goes into every
 * later header. Padding is written in front of each header rather than after the data, so data
 * calls write exactly the bytes given.
 */
package com.htc.dnatransfer.legacy;

import android.app.backup.BackupDataOutput;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The host's part of BackupDataOutput, as the device's native writer: each entity goes to the file descriptor
 * that the constructor gets, as a header of three little-endian ints ('Data', key length, data size), the key
 * with a closing 0, then the data, a header starting on a 4-byte boundary. DeviceBackupDataInput reads it back.
 */
@Implements(BackupDataOutput.class)
public class DeviceBackupDataOutput {
    static final int ENTITY = 0x61746144; // "Data"
    private static final Map<Long, Writer> WRITERS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong();

    private static class Writer {
        final FileChannel out;
        String keyPrefix;

        Writer(FileDescriptor fd) {
            out = new FileOutputStream(fd).getChannel();
        }

        int write(ByteBuffer bytes) throws IOException {
            int length = bytes.remaining();
            while (bytes.hasRemaining()) {
                out.write(bytes);
            }
            return length;
        }
    }

    /**
     * Gives the bytes needed to reach the next multiple of 4: position 21 gives 3, and position 24
     * gives 0.
     */
    static int padding(long position) {
        return (int) (-position & 3);
    }

    @Implementation
    protected static long ctor(FileDescriptor fd) {
        long handle = NEXT.incrementAndGet();
        WRITERS.put(handle, new Writer(fd));
        return handle;
    }

    @Implementation
    protected static void dtor(long handle) {
        WRITERS.remove(handle);
    }

    @Implementation
    protected static void setKeyPrefix_native(long handle, String keyPrefix) {
        // The prefix stays on the writer until set again, so every later key on this handle
        // carries it.
        WRITERS.get(handle).keyPrefix = keyPrefix;
    }

    @Implementation
    protected static int writeEntityHeader_native(long handle, String key, int dataSize) {
        Writer writer = WRITERS.get(handle);
        byte[] name = (writer.keyPrefix == null ? key : writer.keyPrefix + ":" + key).getBytes(StandardCharsets.UTF_8);
        try {
            // The buffer holds the leading padding, 12 header bytes, the key and its 0. Filling it
            // from the padding's end leaves zeros at the front, and flip makes them part of the
            // write.
            ByteBuffer header = ByteBuffer.allocate(padding(writer.out.position()) + 12 + name.length + 1)
                    .order(ByteOrder.LITTLE_ENDIAN);
            header.position(header.capacity() - 13 - name.length);
            header.putInt(ENTITY).putInt(name.length).putInt(dataSize).put(name).put((byte) 0).flip();
            int written = writer.write(header);
            // Pads after the key so the data starts aligned. At position 21 with a 1-byte key,
            // this writes 17 bytes to 38, then 2 more, and returns 19.
            return written + writer.write(ByteBuffer.allocate(padding(writer.out.position())));
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected static int writeEntityData_native(long handle, byte[] data, int size) {
        try {
            // Writes only the first size bytes. No padding follows, because the next header's
            // leading padding realigns the stream.
            return WRITERS.get(handle).write(ByteBuffer.wrap(data, 0, size));
        } catch (IOException e) {
            return -1;
        }
    }
}
