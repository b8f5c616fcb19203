/*
 * Finds an SD card path once, when the class loads, and later reports whether it is mounted and
 * how much primary external storage is free. If primary external storage is removable, it is the
 * card. Otherwise the static block scans the vold fstab for an sdcard mount point other than the
 * primary one. SERVER_PHONE_RESERVED_SIZE is a shared reserve that remote storage checks read.
 */
package com.htc.dnatransfer.legacy.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

public class StorageUtil {
    private static boolean sHasSDCard = false;
    private static String sSDCardPath = " ";
    private static boolean sExternalRemoveable = false;
    
    /**
     * The reserved size for the storage of the server phone.
     */
    public static volatile long SERVER_PHONE_RESERVED_SIZE = 0;
    
    private static final String TAG = StorageUtil.class.getSimpleName();
    
    static{
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Environment.isExternalStorageRemovable exists only from Gingerbread on, so earlier
        // releases treat storage as non-removable and blank the primary path before the fstab
        // scan.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
            sExternalRemoveable = false;
            externalPath = "";
        } else {
            sExternalRemoveable = Environment.isExternalStorageRemovable();
        }
        
        // Removable primary storage is itself the card, so its path is used directly and the fstab
        // file is not read.
        if(sExternalRemoveable){
            sHasSDCard = true;
            sSDCardPath = externalPath;
        } else {
            sHasSDCard = false;
            File fstabFile = new File("/system/etc/vold.fstab");
            if (fstabFile.exists()) {
                try {
                    Scanner scanner = new Scanner(fstabFile);
                    while (scanner.hasNext()) {
                        String line = scanner.nextLine();
                        // Each dev_mount line is split on single spaces: the second field is the
                        // label and the third the mount point, with anything from a colon on
                        // dropped. For example, 'dev_mount sdcard2 /mnt/sdcard2:5 auto' yields
                        // /mnt/sdcard2, which is taken unless it equals the primary path.
                        if (line.startsWith("dev_mount")) {
                            String[] lineElements = line.split(" ");
                            String element = lineElements[2];
                            if (lineElements[1].contains("sdcard")) {
                                if (element.contains(":")) {
                                    element = element.substring(0,
                                            element.indexOf(":"));
                                }
        
                                // skip the primary external storage
                                if (element.equals(externalPath)) {
                                    continue;
                                }
        
                                sSDCardPath = element;
                                sHasSDCard = true;
                                break;
        
                            }
                        }
                    }
                    scanner.close();
                } catch (Throwable t) {
                    // Any read or parse error is logged and leaves sHasSDCard as it was, for
                    // example a dev_mount line with fewer than three fields.
                    LogUtil.e(TAG, t.getMessage(), t);
                }
            }
        }
    }
    
    
    /**
     * Check whether sdcard is inserted
     * @return true if the sdcard is mounted
     */
    public static boolean isSDCardInserted() {
        boolean result = false;
        LogUtil.d(TAG, "isSDCardInserted has sdcard=", sHasSDCard, " path=", sSDCardPath, " removeable=", sExternalRemoveable);
        // Removable primary storage is judged by its mount state. Otherwise the card counts as
        // inserted only if a /proc/mounts line starting with /dev/block/vold/ has the found path
        // as its second field.
        if(sExternalRemoveable){
            String state = Environment.getExternalStorageState();
            result = state.equals(Environment.MEDIA_MOUNTED);
        } else {
            // When no card path was found, the result stays false and /proc/mounts is not read.
            if (sHasSDCard) {
                File mountsFile = new File("/proc/mounts");
                if (mountsFile.exists()) {
                    try {
                        Scanner scan = new Scanner(mountsFile);
                        while (scan.hasNext()) {
                            String lineMount = scan.nextLine();
                            if (lineMount
                                    .startsWith("/dev/block/vold/")) {
                                String mountPath = lineMount
                                        .split(" ")[1];
                                if (mountPath.equals(sSDCardPath)) {
                                    result = true;
                                    break;
                                }
                            }
                        }
                        scan.close();
                    } catch (FileNotFoundException e) {
                        LogUtil.e(TAG, e.getMessage(), e);
                    }
                }
            }
            
        }
        return result;
    }
    
    
    
    /**
     * Check whether the external storage is enough for putting some size of data
     * @param size
     * @return true if size is 0 or less than the available space
     */
    public static boolean isStorageEnough(long size){
        LogUtil.d(TAG, "isStorageEnough:", size);
        boolean result = false;
        // A zero size is accepted without querying the file system. Otherwise free space must
        // strictly exceed the size, so 4096 bytes free does not fit 4096.
        if(size == 0){
            result = true;
        } else {
            long storageLeft = getAvailableSpace();
            result = storageLeft > size;
        }
        return result;
    }
    
    /**
     * Return the available space in byte of external
     * @return
     */
    public static long getAvailableSpace() {
        long size = getAvailableSpace(Environment.getExternalStorageDirectory().getAbsolutePath()); 
        
        LogUtil.d(TAG, "getAvailableSpace(): ", size);
        
        return size;
    }
    
    /**
     * Return the available sapce in byte
     * @param path
     * @return
     */
    private static long getAvailableSpace(String path){
        StatFs stat = new StatFs(path);
        
        // Casting before multiplying keeps the product a long: 2,000,000 blocks of 4096 bytes is
        // 8,192,000,000, which is beyond the int range.
        long availableSize = (long)stat.getAvailableBlocks() * stat.getBlockSize();
        
        LogUtil.d(TAG, path, " available size=", availableSize);
        
        return availableSize;
    }
    
    /**
     * Returns the path found at class load, or the initial placeholder when no card was located.
     */
    public static String getSDCardPath(){
        return sSDCardPath;
    }
    
}
