/*
 * Checked exception with an optional message, adding nothing beyond Exception.
 */
package com.htc.dnatransfer.backupservice.agent.calendar;

public class VCalException extends Exception {
    public VCalException() {
        super();
    }

    public VCalException(String message) {
        super(message);
    }
}
