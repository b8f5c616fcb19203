/*
 * write and read are the only way frames cross the link. write serializes the message; when given
 * a key it seals it with a new cipher and a random IV, then it prefixes the length and flushes.
 * read undoes these steps in reverse order. Every frame builds its own cipher, so no cipher state
 * carries from one frame to the next. Both ends must pass the same key, or both null.
 */
package com.htc.dnatransfer.legacy.lib;

import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.runtime.RuntimeSchema;
import com.htc.dnatransfer.legacy.utils.AESUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * The wire format RemoteClient and RemoteService share. Over one TCP connection each message is a
 * frame: a 4-byte big-endian length, then that many bytes. The bytes are a {@link Request} or
 * {@link Response} in protostuff's runtime schema (each argument and the result held in a
 * {@link Value}, so a null keeps its place). With a key (EncryptionOption.ENCRYPT) the frame holds
 * a fresh random 16-byte IV followed by the message encrypted with AESUtil.getCipher (ECB keys
 * ignore the IV).
 */
final class Wire {

    /**
     * result holds the return value, null for a void method.
     */
    static final int OK = 0;
    /** The method threw a RemoteException; message is its message. */
    static final int REMOTE_EXCEPTION = 1;
    /** The service has no such @Remote method; message is the method name. */
    static final int NO_METHOD = 2;
    /** The call failed otherwise (other exception, wrong arguments); message tells what. */
    static final int FAILURE = 3;

    static final class Value {
        Object value;
    }

    static final class Request {
        int id;
        String method;
        ArrayList<Value> args;
    }

    static final class Response {
        int id;
        int status;
        Object result;
        String message;
    }

    /**
     * Built once from the classes' fields by reflection and shared by both ends.
     */
    static final Schema<Request> REQUEST = RuntimeSchema.getSchema(Request.class);
    static final Schema<Response> RESPONSE = RuntimeSchema.getSchema(Response.class);

    private static final int IV_LENGTH = 16;
    /**
     * One SecureRandom shared across threads; each frame draws a fresh IV from it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private Wire() {
    }

    static Value wrap(Object value) {
        Value wrapper = new Value();
        wrapper.value = value;
        return wrapper;
    }

    /** Writes one frame and flushes; key null means plain. */
    static <T> void write(DataOutputStream out, T message, Schema<T> schema, Key key) throws IOException {
        // A new LinkedBuffer per call, so concurrent writers on different connections share no
        // buffer.
        byte[] bytes = ProtostuffIOUtil.toByteArray(message, schema, LinkedBuffer.allocate(512));
        if (key != null) {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            byte[] sealed;
            try {
                sealed = AESUtil.getCipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(bytes);
            } catch (GeneralSecurityException e) {
                throw new IOException("cannot encrypt: " + e, e);
            }
            // Example: a 100-byte message seals to 112 bytes with PKCS5 padding, so the frame
            // holds 128 bytes and its length field says 128.
            bytes = new byte[IV_LENGTH + sealed.length];
            System.arraycopy(iv, 0, bytes, 0, IV_LENGTH);
            System.arraycopy(sealed, 0, bytes, IV_LENGTH, sealed.length);
        }
        // The length counts the IV too, so read needs no separate field for it.
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    /** Reads one frame; EOFException when the other side closed the connection. */
    static <T> T read(DataInputStream in, Schema<T> schema, Key key) throws IOException {
        // readInt and readFully block until the whole frame is in, and throw EOFException if the
        // stream ends first.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        if (key != null) {
            if (bytes.length < IV_LENGTH) {
                throw new IOException("frame too short for an encrypted message");
            }
            try {
                // The first 16 bytes are the IV; the rest is the ciphertext, decrypted in place
                // without a copy.
                bytes = AESUtil.getCipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(bytes, IV_LENGTH))
                        .doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
            } catch (GeneralSecurityException e) {
                throw new IOException("cannot decrypt: " + e, e);
            }
        }
        T message = schema.newMessage();
        // Fields absent from the bytes keep the values newMessage gave them.
        ProtostuffIOUtil.mergeFrom(bytes, message, schema);
        return message;
    }
}
