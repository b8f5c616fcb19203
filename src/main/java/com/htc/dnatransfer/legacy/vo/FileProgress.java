/*
 * Immutable progress snapshot for one package: an item index and total, a percentage, transferred
 * and total amounts, and a kind flag saying which of these measures applies.
 */
package com.htc.dnatransfer.legacy.vo;

public class FileProgress {
  public enum TYPE {
    TYPE_INDEX,
    TYPE_SIZE,
  }

  private String mPackageName;
  private int mIndex;
  private int mTotal;
  private int mPercentage;
  private TYPE mType;
  private long mTransfered;
  private long mTotalsize;

  public FileProgress(String packageName, int index, int total, int percentage, int type, long transfered, long totalsize) {
    mPackageName = packageName;
    mIndex = index;
    mTotal = total;
    mPercentage = percentage;
    // Any type value other than 0 maps to TYPE_SIZE, so 1 and -1 both give TYPE_SIZE.
    mType = (type == 0) ? TYPE.TYPE_INDEX : TYPE.TYPE_SIZE;
    mTransfered = transfered;
    mTotalsize = totalsize;
  }

  public String getPackageName() {
    return mPackageName;
  }

  public int getIndex() {
    return mIndex;
  }

  public int getPercentage() {
    return mPercentage;
  }

  public int getTotal() {
    return mTotal;
  }

  public TYPE type() {
    return mType;
  }

  public long transfered() {
    return mTransfered;
  }

  public long totalsize() {
    return mTotalsize;
  }
}
