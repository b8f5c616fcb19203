/*
 * Shared constants for the legacy transfer code: integer status codes, version strings, message
 * field keys, lock names, intent action names, a file suffix, extra-action types and a permission
 * name. All of them are compile-time constants, so other classes have these values inlined when
 * they are compiled. Changing a value therefore means rebuilding every class that reads it, or the
 * old value stays in use.
 */
package com.htc.dnatransfer.legacy.utils;

public class Constants {
    /**
     * The four status codes 0 to 3 are distinct, so each can serve as a switch case; a new status
     * needs an unused value.
     */
    public static final int STATUS_SUPPORT_APPS = 0;
    public static final int STATUS_BACKUP_APPS = 1;
    public static final int STATUS_OP_COMPLETED = 2;
    public static final int STATUS_OP_FAILED = 3;
    
    public static final String VERSION = "N,2";
    public static final String OLD_CIPHER_VERSION = "5.0";
    
    public static final String SETTINGS_PROVIDER = "com.android.providers.settings";

    public static final String EXTRA_SSID = "ssid";
    public static final String EXTRA_STATE = "state";
    
    public static final String KEY_FILE_LENGTH = "length";

    public static final String KEY_SENSE_VERSION = "key_sense_version";
    public static final String KEY_VERSION = "key_version";
    
    public static final String KEY_EXCHANGE_ACTION = "action";
    
    public static final String KEY_SLOT = "slot";
    public static final String KEY_PACKAGE_NAME = "package_name";
    public static final String KEY_TOTAL_SIZE = "total_size";
    
    /**
     * Two separate name strings, so the two locks can be told apart by name.
     */
    public static final String WIFILOCK_NAME = "DNAWifilock";
    public static final String WAKELOCK_NAME = "DNAWakelock";
    
    // Intent action
    public static final String ACTION_FILE_TRANSFER_FINISHED = "com.htc.dnatransfer.ACTION_FILE_TRANSFER_FINISHED";
    /**
     * Every action string shares one package prefix, and receivers must match each string exactly
     * as written.
     */
    public static final String ACTION_CONNECT_TO_WIFI = "com.htc.dnatransfer.ACTION_CONNECT_TO_WIFI";
    public static final String ACTION_ON_APP_LIST_RETURN = "com.htc.dnatransfer.ACTION_APP_LIST_RETURN";
    public static final String ACTION_ON_LIST_SEND = "com.htc.dnatransfer.ACTION_ON_LIST_SEND";
    public static final String ACTION_ON_LIST_SEND_FAIL = "com.htc.dnatransfer.ACTION_ON_LIST_SEND_FAIL";
    public static final String ACTION_ON_ALL_ACTION_FINISHED = "com.htc.dnatransfer.ACTION_ON_ALL_ACTION_FINISHED";
    public static final String ACTION_ON_PROCESS_FAILED = "com.htc.dnatransfer.ACTION_ON_FAILED";
    public static final String ACTION_ON_BACKUP_COMPELETE = "com.htc.dnatransfer.ACTION_ON_BACKUP_COMPELETE";
    
    public static final String SECURE_FILE_EXT = ".secure";
    
    //EA type
    public static final int EA_NONE = 0;
    public static final int EA_SEND_MEDIA_SIZE = 1;
    
    public static final String PERMISSION_ACCESS_DB = "com.htc.dnatransfer.PRIVATE_ACCESS";
}
