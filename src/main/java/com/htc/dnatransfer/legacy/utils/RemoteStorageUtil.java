/*
 * Keeps the remote phone's reported free storage in a static field and answers whether a transfer
 * of a given size fits. The value stays 0 until setAvailableStorageSpace is called. Both checks
 * read only that stored figure.
 */
package com.htc.dnatransfer.legacy.utils;

import android.os.RemoteException;

import com.htc.dnatransfer.legacy.exception.NoConnectionException;

public class RemoteStorageUtil
{
	private static final String	TAG = RemoteStorageUtil.class.getSimpleName();

    /**
     * Save the available space of storage in remote phone.
     */
    private static long			availableSpace	= 0;

    /**
     * Set the available space
     * @param size
     */
    public static void setAvailableStorageSpace(long size){
        availableSpace = size;
    }
    
    public static long getAvailableStorageSpace(){
        return availableSpace;
    }
    
    /**
     * Check Whether external storage available space is enough.
     * 
     * @param restoreSize
     *            the necessary size
     * @return true means available space is enough. false means available space
     *         is not enough to restore.
     */
    public static boolean isExternalStorageEnough(long restoreSize)
    {
        long availableSpace = getAvailableStorageSpace();
        
        // The difference must be strictly positive, so 500 available against a 500 restore size
        // gives false.
        return availableSpace - restoreSize > 0;
    }

    /**
     * Check whether the receiving device has not enough space.
     * @param neededSpace
     *            the size to be transferred
     */
    public static boolean isRemoteStorageNotEnough(long neededSpace) throws RemoteException, NoConnectionException
    {
        boolean isNotEnough = false;
        long availableSpace = getAvailableStorageSpace();
        long reservedSize = StorageUtil.SERVER_PHONE_RESERVED_SIZE;
        // When StorageUtil has a reserve configured, the reserve is added to the available figure
        // before comparing. For example, with 1000 available and 200 reserved, 1200 is not enough
        // but 1199 is.
        if(reservedSize > 0)
        {
            isNotEnough =  neededSpace >= availableSpace + reservedSize;
            LogUtil.d(TAG, "isRemoteStorageNotEnough: ", isNotEnough
                    , " avaliable: ", availableSpace
                    , " needed: ", neededSpace
                    , " reserved size: ", reservedSize);
        }
        else
        {
            // Without a reserve, needing exactly the available amount already counts as not
            // enough.
            isNotEnough = neededSpace >= availableSpace;
            LogUtil.d(TAG, "isRemoteStorageNotEnough: ", isNotEnough
                    , " avaliable: ", availableSpace
                    , " needed: ", neededSpace);
        }
        
        return isNotEnough;
    }
}
