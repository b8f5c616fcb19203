/*
 * Contract for items that expose a numeric hash, an integer id and text content.
 */
package com.htc.dnatransfer.backupservice.agent.calendar;

public interface HashItem {
	public long getHash();

	public int getId();

	public String getContent();

}
