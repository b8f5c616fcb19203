package com.htc.dnatransfer.legacy;

import android.content.Context;

/**
 * Host interface for modules. EstimateModule takes its Context from getAppContext and reaches
 * other modules through getModule. The type parameter of getModule fixes the return type, so
 * callers need no cast.
 */
public interface IFrisbeeService{

    /**
     * Notify connecting to the next device.
     */
    void connectToNext();

    /**
     * Notify connecting to an Access Point.
     */
    void connectToWifiAp();

    /**
     * Notify connecting to an Access Point.
     *
     * @param wifiName    the SSID of the WiFi AP
     */
    void connectToWifiAp(String wifiName);

    <T> T getModule(Class<T> cls);


    String getServerModel();

    /**
     * Gets the transfer state.
     */
    BackupRestoreService.State getState();

    /**
     * Checks if the transfer is canceled
     *
     * @return {@code true} for the cancel operation is requested
     */
    boolean isCanceled();

    /**
     * Handles given error on the transfer flow.
     *
     * @param errorState the error state to be handled
     */
    void handleError(BackupRestoreService.ErrorState errorState);

    /**
     * Called when the remote device had finished the restore.
     */
    void onRemoteRestoreFinished();

    /**
     * Called when the transfer is requested to be canceled from the remote
     * device.
     */
    void onRemoteCanceled();

    /**
     * Gets the application context.
     */
    Context getAppContext();
}
