/*
 * Mutable pair of a file URI string and its size in public fields.
 */
package com.htc.dnatransfer.vo;

public class FileSize {
    public String fileUri;
    public long fileSize;

    public FileSize(){}
    public FileSize(String uri, long size) {
        fileUri = uri;
        fileSize = size;
    }
}
