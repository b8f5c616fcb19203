/*
 * Stand-in for the message library's InsecureSHA1PRNGKeyDerivator (no registry serves it): derives
 * key bytes from a seed deterministically with SHA-1, so the same password always gives the same key.
 */
package com.google.android.mmslib.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class InsecureSHA1PRNGKeyDerivator {

    private InsecureSHA1PRNGKeyDerivator() {
    }

    /**
     * Returns keyBytes bytes: SHA-1 of the seed, then SHA-1 of the previous block and the seed,
     * block after block, cut to length.
     */
    public static byte[] deriveInsecureKey(byte[] seed, int keyBytes) {
        // This chained SHA-1 gives other key bytes than the library's derivator, which reproduces
        // the old SHA1PRNG output.
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] key = new byte[keyBytes];
            byte[] block = new byte[0];
            for (int done = 0; done < keyBytes; done += block.length) {
                sha1.update(block);
                sha1.update(seed);
                block = sha1.digest();
                System.arraycopy(block, 0, key, done, Math.min(block.length, keyBytes - done));
            }
            return key;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
