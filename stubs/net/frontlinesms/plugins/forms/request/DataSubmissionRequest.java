/* Stand-in for the host program's class of the same name. */
package net.frontlinesms.plugins.forms.request;

import java.util.Set;

/** The phone submits filled-in forms. */
public class DataSubmissionRequest extends FormsRequestDescription {
	private final Set<SubmittedFormData> submittedData;

	public DataSubmissionRequest(Set<SubmittedFormData> submittedData) {
		this.submittedData = submittedData;
	}

	public Set<SubmittedFormData> getSubmittedData() {
		return submittedData;
	}
}
