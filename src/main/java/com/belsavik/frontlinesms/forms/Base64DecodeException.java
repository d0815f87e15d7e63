/*
 * Checked exception whose message says why Base64 input could not be decoded.
 */
package com.belsavik.frontlinesms.forms;

public final class Base64DecodeException extends Exception {
	public Base64DecodeException(final String message) {
		super (message);
	}

}
