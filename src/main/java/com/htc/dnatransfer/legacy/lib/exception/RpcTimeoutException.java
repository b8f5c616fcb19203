/*
 * Lets a caller tell a timed-out call apart from other RemoteExceptions by its type; it carries
 * only a message.
 */
package com.htc.dnatransfer.legacy.lib.exception;

import android.os.RemoteException;

/** The other side did not answer a call in time; the link itself may still be up. */
public class RpcTimeoutException extends RemoteException {

    public RpcTimeoutException(String message) {
        super(message);
    }
}
