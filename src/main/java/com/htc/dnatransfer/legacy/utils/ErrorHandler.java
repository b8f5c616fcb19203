/*
 * Decides whether a failed handler message is retried or escalated to the service. Unrecoverable
 * errors go straight to handleError. Recoverable ones are sent to the callback handler again while
 * a static counter for that message is below three.
 */
package com.htc.dnatransfer.legacy.utils;

import android.os.Handler;
import android.util.SparseArray;

import com.htc.dnatransfer.legacy.BackupRestoreService;

public class ErrorHandler {
    private static final String TAG = ErrorHandler.class.getSimpleName();
    private static SparseArray<Integer> sMessageCounter = new SparseArray<Integer>();
    public static final void onError(BackupRestoreService service, Handler callback, 
            int message, BackupRestoreService.ErrorState error, boolean isRecoverable){
        LogUtil.e(TAG, "onError=" + message + ",recover=" + isRecoverable);
        if (!isRecoverable){
            service.handleError(error);
        } else {
            // retry the message up to three times before giving up
            int count = sMessageCounter.get(message, 0);
            if(count >= 3){
                service.handleError(error);
            } else {
                sMessageCounter.put(message, count + 1);
                callback.sendEmptyMessage(message);
            }
        }
    }
    
    public static final void clear(){
        sMessageCounter.clear();
    }
    
    
}
