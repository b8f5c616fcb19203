/*
 * Wraps a MessageBackupAgentNew instance in the adapter base, passing the messaging package name.
 * The only thing this class supplies itself is the display string resource.
 */
package com.htc.dnatransfer.backupservice.agent.message;

import com.htc.dnatransfer.backupservice.HtcBackupAgentAdapter;
import com.htc.dnatransfer.legacy.R;

/**Adapter agent delegating to MessageBackupAgentNew**/
public class MessageBackupAgent extends HtcBackupAgentAdapter {
	public static final String PACKAGE_NAME = "com.android.mms";
	
	public MessageBackupAgent() {
		super(new MessageBackupAgentNew(), "com.android.mms");
	}

	@Override
	public int getAgentStringRes() {
		return R.string.agent_name_messages;
	}
}
