/*
 * Mutable record pairing a service name and package name with an integer agent type.
 */
package com.htc.dnatransfer.legacy.vo;

public class BackupServiceInfo {
	public String name;
	public String packageName;
	public int type;

	public void setName(String name) {
		this.name = name;
	}

	public void setAgentType(int type) {
		this.type = type;
	}
}
