/*
 * Checked exception that adds no fields or behaviour to Exception.
 */
package com.htc.dnatransfer.legacy.exception;

public class NoConnectionException extends Exception {

}
