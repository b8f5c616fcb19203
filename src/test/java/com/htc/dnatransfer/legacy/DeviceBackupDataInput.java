/*
 * Replaces BackupDataInput's native reader under Robolectric. Each constructed reader gets a
 * handle, and the header, data and skip calls walk one file channel through the entity layout
 * DeviceBackupDataOutput writes. The reader tracks how much of the current entity's data is still
 * unread, so asking for the next header first skips whatever the caller left.
 */
package com.htc.dnatransfer.legacy;

import android.app.backup.BackupDataInput;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The host's part of BackupDataInput, as the device's native reader: reads the entities that
 * DeviceBackupDataOutput wrote from the file descriptor that the constructor gets.
 */
@Implements(BackupDataInput.class)
public class DeviceBackupDataInput {
    /**
     * Maps the handle held by the Java object to its reader. Handles come from NEXT starting at 1,
     * and dtor only removes the entry.
     */
    private static final Map<Long, Reader> READERS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong();

    private static class Reader {
        final FileChannel in;
        /** The bytes of the current entity's data not read yet. */
        int remaining;

        Reader(FileDescriptor fd) {
            in = new FileInputStream(fd).getChannel();
        }

        /** The next bytes, or null at the end of the data. */
        ByteBuffer read(int length) throws IOException {
            // Loops because one channel read may return fewer bytes than asked. Reaching the end
            // part way yields null, and the bytes already read are dropped.
            ByteBuffer bytes = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
            while (bytes.hasRemaining()) {
                if (in.read(bytes) < 0) {
                    return null;
                }
            }
            bytes.flip();
            return bytes;
        }

        /**
         * Moves the position instead of reading, so the descriptor must be one whose position can
         * be set, such as a regular file.
         */
        void skip(int length) throws IOException {
            in.position(in.position() + length);
        }
    }

    @Implementation
    protected static long ctor(FileDescriptor fd) {
        long handle = NEXT.incrementAndGet();
        READERS.put(handle, new Reader(fd));
        return handle;
    }

    @Implementation
    protected static void dtor(long handle) {
        READERS.remove(handle);
    }

    /** 0 with the header read, 1 at the end of the data, -1 for data that is no entity. */
    @Implementation
    protected int readNextHeader_native(long handle,
            @ClassName("android.app.backup.BackupDataInput$EntityHeader") Object header) {
        Reader reader = READERS.get(handle);
        try {
            // Dropping the rest of the previous entity's data first lets a caller read only a
            // header and move on.
            reader.skip(reader.remaining);
            reader.remaining = 0;
            // Headers start on 4-byte boundaries: after a 5-byte entity ending at 21, this skips 3
            // bytes to 24.
            reader.skip(DeviceBackupDataOutput.padding(reader.in.position()));
            ByteBuffer head = reader.read(12);
            if (head == null) {
                return 1;
            }
            if (head.getInt() != DeviceBackupDataOutput.ENTITY) {
                return -1;
            }
            int keyLength = head.getInt();
            int dataSize = head.getInt();
            // Reads the key with its closing 0, then skips padding so the data starts aligned. A
            // 3-byte key after a header at 0 ends at 16 and needs no padding.
            ByteBuffer key = reader.read(keyLength + 1);
            if (key == null) {
                return -1;
            }
            reader.skip(DeviceBackupDataOutput.padding(reader.in.position()));
            ReflectionHelpers.setField(header, "key", new String(key.array(), 0, keyLength, StandardCharsets.UTF_8));
            ReflectionHelpers.setField(header, "dataSize", dataSize);
            // A negative size, as written for a deleted key, carries no data, so nothing is left
            // to read or skip.
            reader.remaining = Math.max(dataSize, 0);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int readEntityData_native(long handle, byte[] data, int offset, int size) {
        Reader reader = READERS.get(handle);
        try {
            // Never reads past the current entity. With nothing left the read is of 0 bytes and
            // the call returns 0, while reaching the end of the file inside the data returns -1.
            ByteBuffer bytes = reader.read(Math.min(size, reader.remaining));
            if (bytes == null) {
                return -1;
            }
            int length = bytes.remaining();
            bytes.get(data, offset, length);
            reader.remaining -= length;
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    protected int skipEntityData_native(long handle) {
        Reader reader = READERS.get(handle);
        try {
            reader.skip(reader.remaining);
            reader.remaining = 0;
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }
}
