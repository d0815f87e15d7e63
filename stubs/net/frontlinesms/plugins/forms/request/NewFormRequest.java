/* Stand-in for the host program's class of the same name. */
package net.frontlinesms.plugins.forms.request;

import java.util.Collection;

/** The phone asks for the forms it does not have. */
public class NewFormRequest extends FormsRequestDescription {
	private final Collection<Integer> currentFormMobileIds;

	public NewFormRequest(Collection<Integer> currentFormMobileIds) {
		this.currentFormMobileIds = currentFormMobileIds;
	}

	/** @return the mobile IDs of the forms that the phone has */
	public Collection<Integer> getCurrentFormMobileIds() {
		return currentFormMobileIds;
	}
}
