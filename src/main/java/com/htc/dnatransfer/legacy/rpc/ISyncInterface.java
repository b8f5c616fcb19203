/*
 * Callbacks the peer makes into RpcModule's local server, recording per-package status and
 * forwarding restore completion or cancellation.
 */
package com.htc.dnatransfer.legacy.rpc;

import android.os.RemoteException;

import com.htc.dnatransfer.legacy.lib.annotation.Remote;

public interface ISyncInterface {
    @Remote
    public void updateSyncStatus(String packageName, int status) throws RemoteException;

    @Remote
    public void onRestoreFinished() throws RemoteException;

    @Remote
    public void operationCanceled() throws RemoteException;
}
