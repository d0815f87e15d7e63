/*
 * Form-handling exception for outgoing data that would need more than eight SMS packets.
 */
package com.belsavik.frontlinesms.forms;

import net.frontlinesms.plugins.forms.data.FormHandlingException;

public final class MessageTooBigException extends FormHandlingException {
	public MessageTooBigException(String message) {
		super(message);
	}
}
