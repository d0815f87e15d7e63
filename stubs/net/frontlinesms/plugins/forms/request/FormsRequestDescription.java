/* Stand-in for the host program's class of the same name. */
package net.frontlinesms.plugins.forms.request;

/** A request that a phone sent. */
public abstract class FormsRequestDescription {
	private int smsPort;
	private boolean outOfSessionSmsSupported;

	public int getSmsPort() {
		return smsPort;
	}

	public void setSmsPort(int smsPort) {
		this.smsPort = smsPort;
	}

	public boolean isOutOfSessionSmsSupported() {
		return outOfSessionSmsSupported;
	}

	public void setOutOfSessionSmsSupported(boolean outOfSessionSmsSupported) {
		this.outOfSessionSmsSupported = outOfSessionSmsSupported;
	}
}
