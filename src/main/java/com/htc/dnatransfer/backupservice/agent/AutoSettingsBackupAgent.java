/*
 * Picks the settings backup agent by platform level: SettingsBackupAgent up to Jelly Bean (API
 * 16), otherwise SettingsBackupAgent17.
 */
package com.htc.dnatransfer.backupservice.agent;

import android.os.Build;

import com.htc.dnatransfer.backupservice.HtcBackupAgent;

public class AutoSettingsBackupAgent {
	public static HtcBackupAgent getSettingsBackupAgent() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)
			return new SettingsBackupAgent();

		return new SettingsBackupAgent17();
	}

}
