/*
 * Calls RpcModule makes on the peer over the AES-keyed client once preassociate has set its port
 * and key: device info, storage space, the backup list, readiness, file lengths, a free-form map
 * and cancellation.
 */
package com.htc.dnatransfer.legacy.rpc;

import android.os.RemoteException;

import com.htc.dnatransfer.legacy.lib.annotation.Remote;

import java.util.ArrayList;
import java.util.HashMap;

public interface IRpcInterface {

    /**
     * Returns the peer's available storage; ssocketPort is given the port of RpcModule's local
     * ISyncInterface server.
     */
    @Remote
    public long exchangeDeviceInfo(String name, int ssocketPort, int httpPort, String version) throws RemoteException;

    @Remote
    public void sendBackupList(ArrayList<String> appList) throws RemoteException;

    @Remote
    public void sendBackupDataReady() throws RemoteException;

    @Remote
    public long getAvailableSpace() throws RemoteException;

    @Remote
    public void setFileLength(String packageName, int commitlogLength) throws RemoteException;

    @Remote
    public HashMap<String, String> exchangeData(HashMap<String, String> extra) throws RemoteException;

    @Remote
    public void operationCanceled() throws RemoteException;
}
