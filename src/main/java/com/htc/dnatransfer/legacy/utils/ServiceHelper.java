/*
 * Binds to the local BackupRestoreService on demand and hands the instance to callers, blocking
 * them until the connection arrives. getService starts a bind when none is running and no service
 * is held. waitBinding then sleeps on a condition that the connection callback signals. The lock,
 * the condition, the binding flag and the service reference are shared between the calling thread
 * and the callback, and release unbinds so that a later getService binds again.
 */
package com.htc.dnatransfer.legacy.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.htc.dnatransfer.legacy.BackupRestoreService;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ServiceHelper
{
    private volatile BackupRestoreService        mService        = null;
    private ServiceConnection       mServiceConnection;
    private Lock                    mServiceLock    = new ReentrantLock();
    private Condition               mBindWaitCondition = mServiceLock.newCondition();
    private Context mContext;
    private volatile boolean        isBinding;

    public ServiceHelper(Context context)
    {
        mContext = context;
    }

    public BackupRestoreService getService()
    {
        // A call made while a bind is in progress skips binding and waits for the same connection.
        if (!isBinding && (mService == null))
        {
            bindService();
        }

        // Blocks until a service is set. The connection callback is delivered on the main thread,
        // so this call must come from another thread.
        waitBinding();

        return mService;
    }

    private void bindService()
    {
        LogUtil.d("ServiceHelper", "bindService");
        mServiceLock.lock();
        // The flag is raised before the bind request, so getService calls that see it go straight
        // to waiting.
        isBinding = true;
        try
        {
            mServiceConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service)
                {
                    LogUtil.d("ServiceHelper", "onServiceConnected");
                    try
                    {
                        mServiceLock.lock();
                        mService = ((BackupRestoreService.LocalBinder) service).getService();
                        mBindWaitCondition.signalAll();
                    }
                    finally
                    {
                        isBinding = false;
                        mServiceLock.unlock();
                    }

                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    mServiceLock.lock();
                    mService = null;
                    isBinding = false;
                    mServiceLock.unlock();
                }
            };

            Intent bkServiceIntent = new Intent(this.mContext, BackupRestoreService.class);
            if (!mContext.bindService(bkServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE))
            {
                // A refused bind clears the flag and throws, leaving mService null so that the
                // next getService tries to bind again.
                isBinding = false;
                throw new RuntimeException("Auth ServiceNotFound");
            }
        }
        finally
        {
            mServiceLock.unlock();
        }
    }

    private void waitBinding()
    {
        LogUtil.d("ServiceHelper", "waitBinding service=", mService);
        if (mService == null)
        {
            mServiceLock.lock();
            while (mService == null)
            {
                try
                {
                    // await releases the lock while it sleeps. An interrupt is ignored and the
                    // loop keeps waiting until a service is set.
                    mBindWaitCondition.await();
                }
                catch (InterruptedException e)
                {
                    // not focus on the interrupt exception
                }
            }
            mServiceLock.unlock();
            LogUtil.d("ServiceHelper", "waitBinding end");
        }
    }
    
    /**
     * Release and set service to null
     */
    public void release()
    {
        LogUtil.d("ServiceHelper", "release");
        mServiceLock.lock();
        try
        {
        // Unbinding happens only while a service is held. Clearing both references makes the next
        // getService create a new connection.
        if (mService !=null){
            
            mContext.unbindService(mServiceConnection);      
            mServiceConnection = null;
            mService = null;
        }
        }
        finally{
            mServiceLock.unlock();
        }
    }
}
