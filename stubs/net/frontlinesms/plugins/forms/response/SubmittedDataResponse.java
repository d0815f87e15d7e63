/* Stand-in for the host program's class of the same name. */
package net.frontlinesms.plugins.forms.response;

import java.util.Collection;

import net.frontlinesms.plugins.forms.request.SubmittedFormData;

/** Acknowledges the submitted data. */
public class SubmittedDataResponse extends FormsResponseDescription {
	private final Collection<SubmittedFormData> submittedData;

	public SubmittedDataResponse(Collection<SubmittedFormData> submittedData) {
		this.submittedData = submittedData;
	}

	public Collection<SubmittedFormData> getSubmittedData() {
		return submittedData;
	}
}
