/*
 * A subclass that adds nothing: output, threading and close are all SecureInputStream's.
 */
package com.htc.dnatransfer.legacy.fileserver;

import com.htc.dnatransfer.legacy.utils.FrisbeeExecutor;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;

/** The stream the handler uses on API 8; it encrypts the same way as SecureInputStream. */
public class SecureInputStreamLegacy extends SecureInputStream {

    public SecureInputStreamLegacy(Key key, String modelName, InputStream in, FrisbeeExecutor executor)
            throws GeneralSecurityException {
        // IV derivation, cipher setup and the first chunk's submission all run in the superclass
        // constructor.
        super(key, modelName, in, executor);
    }
}
