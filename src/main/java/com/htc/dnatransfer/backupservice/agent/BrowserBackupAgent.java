/*
 * Wraps the browser agent from the wrapper package in the adapter, bound to the
 * com.android.browser package, and supplies only its display-name resource.
 */
package com.htc.dnatransfer.backupservice.agent;

import com.htc.dnatransfer.backupservice.HtcBackupAgentAdapter;
import com.htc.dnatransfer.legacy.R;

public class BrowserBackupAgent extends HtcBackupAgentAdapter {
	public static final String PACKAGE_NAME = "com.android.browser";
	public BrowserBackupAgent() {
		super(new com.htc.dnatransfer.backupservice.wrapper.agent.BrowserBackupAgent(), "com.android.browser");
	}

    @Override
    public int getAgentStringRes() {
        return R.string.agent_name_browser;
    }
}
