/*
 * Pre-session calls RpcModule makes on the peer: fetch its app list, negotiate versions through a
 * string map, swap an RSA public key for an encrypted AES key, and learn the encrypted RPC port.
 */
package com.htc.dnatransfer.legacy.rpc;

import android.os.RemoteException;

import com.htc.dnatransfer.legacy.lib.annotation.Remote;

import java.util.ArrayList;
import java.util.HashMap;

public interface IPreAssociateInterface {
    @Remote
    public String ping() throws RemoteException;

    @Remote
    public byte[] getKey(byte[] publicKey) throws RemoteException;

    @Remote
    public int getPort() throws RemoteException;

    @Remote
    public HashMap<String, String> preassociation(HashMap<String, String> map) throws RemoteException;

    @Remote
    public ArrayList<String> getAppList() throws RemoteException;
}
