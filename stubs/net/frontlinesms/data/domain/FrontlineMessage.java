/* Stand-in for the host program's class of the same name: only what the plug-in and the example call. */
package net.frontlinesms.data.domain;

/** An SMS, holding either text or a binary payload. Dates, numbers and ports are not kept here. */
public class FrontlineMessage {
	private final String textContent;
	private final byte[] binaryContent;

	private FrontlineMessage(String textContent, byte[] binaryContent) {
		this.textContent = textContent;
		this.binaryContent = binaryContent;
	}

	/** A text message received from a phone. */
	public static FrontlineMessage createIncomingMessage(String textContent) {
		return new FrontlineMessage(textContent, null);
	}

	/** A binary message to be sent to a phone. */
	public static FrontlineMessage createBinaryOutgoingMessage(long date, String senderMsisdn, String recipientMsisdn, int recipientSmsPort, byte[] binaryContent) {
		return new FrontlineMessage(null, binaryContent);
	}

	public String getTextContent() {
		return textContent;
	}

	public byte[] getBinaryContent() {
		return binaryContent;
	}
}
