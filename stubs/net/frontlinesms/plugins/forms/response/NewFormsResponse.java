/* Stand-in for the host program's class of the same name. */
package net.frontlinesms.plugins.forms.response;

import java.util.Collection;

import net.frontlinesms.plugins.forms.data.domain.Form;

/** The forms to send to the phone. */
public class NewFormsResponse extends FormsResponseDescription {
	private final Collection<Form> newForms;

	public NewFormsResponse(Collection<Form> newForms) {
		this.newForms = newForms;
	}

	public Collection<Form> getNewForms() {
		return newForms;
	}
}
