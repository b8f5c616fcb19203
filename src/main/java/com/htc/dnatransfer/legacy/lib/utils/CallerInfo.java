package com.htc.dnatransfer.legacy.lib.utils;

/**
 * used to store the caller's device id which is a string type and used
 * for call back usage.
 */
public class CallerInfo {

   
  private static final ThreadLocal<String> local = new ThreadLocal<String>();
  
  /**
   * Each thread keeps its own id; null removes it, so getCaller then returns null on that thread.
   */
  public static void setCaller(String id){
    if(id == null){
      local.remove();
    }else{
      local.set(id);
    }
  }
  
  public static String getCaller(){
    return local.get();
  }
}
