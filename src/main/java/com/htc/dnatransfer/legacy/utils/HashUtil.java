/*
 * Turns text into a fixed 40-character lowercase hex string.
 */
package com.htc.dnatransfer.legacy.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    /** A URL-safe (hex) SHA-1 digest of the text: the session id under /secure_files/ and /agent/. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff keeps negative bytes from sign-extending, so each byte gives exactly
                // two digits and SHA-1's 20 bytes give 40 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
