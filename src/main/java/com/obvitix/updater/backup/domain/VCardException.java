/*
 * Checked exception for vCard file operations, optionally carrying a message.
 */
package com.obvitix.updater.backup.domain;

/**
 * Vcard file operate exception.
 */
public class VCardException extends Exception {
	public VCardException() {
	}

	public VCardException(String msg) {
	    super(msg);
    }
}
