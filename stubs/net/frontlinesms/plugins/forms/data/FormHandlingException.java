/* Stand-in for the host program's class of the same name. */
package net.frontlinesms.plugins.forms.data;

/** Unchecked: a forms message could not be handled. */
public class FormHandlingException extends RuntimeException {
	public FormHandlingException(String message) {
		super(message);
	}

	public FormHandlingException(String message, Throwable cause) {
		super(message, cause);
	}

	public FormHandlingException(Throwable cause) {
		super(cause);
	}
}
