/*
 * Maps a backup agent's package name to its localized display name, read from string resources
 * through the given context. Two of the names come from the PACKAGE_NAME constants of agent
 * classes and the rest from literal package strings; any other package yields an empty string.
 */
package com.htc.dnatransfer.legacy.utils;

import android.content.Context;

import com.htc.dnatransfer.backupservice.agent.BrowserBackupAgent;
import com.htc.dnatransfer.backupservice.agent.message.MessageBackupAgent;
import com.htc.dnatransfer.legacy.R;

public class AgentUtils {
    private static final String TAG = AgentUtils.class.getSimpleName();
    
    /**
     * Get the name of backup agent.
     * @param context
     * @param packageName
     * @return the display name, or an empty string for an unknown package
     */
    public static String getAgentName(Context context, String packageName){
        // Matching is exact and case-sensitive, and a null packageName throws NullPointerException
        // because equals is called on it.
        if(packageName.equals("com.htc.sdcardbackup")){
            return context.getString(R.string.agent_name_photos_videos);
        } else if(packageName.equals(MessageBackupAgent.PACKAGE_NAME)){
            return context.getString(R.string.agent_name_messages);
        } else if(packageName.equals("com.htc.backupapplications")){
            return context.getString(R.string.agent_name_applications);
        } else if(packageName.equals("com.htc.musicbackup")){
            return context.getString(R.string.agent_name_music);
        } else if(packageName.equals("com.android.providers.settings")){
            return context.getString(R.string.agent_name_settings);
        } else if(packageName.equals("_com.htc.backup.wallpaper")){
            return context.getString(R.string.agent_name_wallpaper);
        } else if(packageName.equals("com.htc.calendar")){
            return context.getString(R.string.agent_name_calendar);
        } else if(packageName.equals("com.htc.htccontacts.frisbee")){
            return context.getString(R.string.agent_name_contacts);
        } else if(packageName.equals(BrowserBackupAgent.PACKAGE_NAME)){
            return context.getString(R.string.agent_name_bookmarks);
        } else if (packageName.equals("com.htc.sdm")) {
        	return context.getString(R.string.agent_name_sdm);
        } else {
            // Unknown packages get an empty string rather than null, so callers can show or
            // concatenate the result without a null check.
            return "";
        }
    }
}
