/* Stand-in for the host program's class of the same name. */
package net.frontlinesms.plugins.forms.data.domain;

/** One value submitted for a form field. */
public class ResponseValue {
	private final String value;

	public ResponseValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
