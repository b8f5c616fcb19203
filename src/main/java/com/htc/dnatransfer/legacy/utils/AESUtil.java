/*
 * Makes AES keys whose Java class records the cipher mode. genCBCKey wraps the bytes in the
 * private CBCKey subclass, and getCipher chooses CBC or ECB by an instanceof test, so callers pass
 * the same iv argument either way.
 */
package com.htc.dnatransfer.legacy.utils;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The session key made from the bytes the receiving phone sends (RSA-wrapped) in preassociation.
 * Receivers on "5.0" use AES/ECB/PKCS5Padding ({@link #genKey}), newer ones AES/CBC/PKCS5Padding
 * ({@link #genCBCKey}); {@link #getCipher} picks the mode the key was made for.
 */
public class AESUtil {

    public static Key genKey(byte[] keyBytes) {
        return new SecretKeySpec(keyBytes, "AES");
    }

    public static Key genCBCKey(byte[] keyBytes) {
        return new CBCKey(keyBytes);
    }

    /** A cipher for the key's mode; the 16-byte iv is used by CBC keys only. */
    public static Cipher getCipher(int opmode, Key key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher;
        if (key instanceof CBCKey) {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // IvParameterSpec needs a non-null iv, and AES in CBC needs it 16 bytes long, else
            // init throws.
            cipher.init(opmode, key, new IvParameterSpec(iv));
        } else {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(opmode, key);
        }
        return cipher;
    }

    /**
     * Serves only as a type tag; it adds no state beyond SecretKeySpec.
     */
    private static class CBCKey extends SecretKeySpec {
        private static final long serialVersionUID = 1L;

        CBCKey(byte[] keyBytes) {
            super(keyBytes, "AES");
        }
    }
}
