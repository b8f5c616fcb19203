package com.htc.dnatransfer.legacy.utils;

import android.content.Context;

import com.htc.dnatransfer.backupservice.agent.BrowserBackupAgent;
import com.htc.dnatransfer.backupservice.agent.message.MessageBackupAgent;

public class AgentUtils {
    private static final String TAG = AgentUtils.class.getSimpleName();
    
    /**
     * Get the name of backup agent.
     * @param context
     * @param packageName
     * @return the display name, or an empty string for an unknown package
     */
    public static String getAgentName(Context context, String packageName){
        if(packageName.equals("com.htc.sdcardbackup")){
            return context.getString(2131165412);
        } else if(packageName.equals(MessageBackupAgent.PACKAGE_NAME)){
            return context.getString(2131165287);
        } else if(packageName.equals("com.htc.backupapplications")){
            return context.getString(2131165282);
        } else if(packageName.equals("com.htc.musicbackup")){
            return context.getString(2131165288);
        } else if(packageName.equals("com.android.providers.settings")){
            return context.getString(2131165289);
        } else if(packageName.equals("_com.htc.backup.wallpaper")){
            return context.getString(2131165290);
        } else if(packageName.equals("com.htc.calendar")){
            return context.getString(2131165285);
        } else if(packageName.equals("com.htc.htccontacts.frisbee")){
            return context.getString(2131165286);
        } else if(packageName.equals(BrowserBackupAgent.PACKAGE_NAME)){
            return context.getString(2131165283);
        } else if (packageName.equals("com.htc.sdm")) {
        	return context.getString(2131165466);
        } else {
            return "";
        }
    }
}
