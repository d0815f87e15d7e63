/* Stand-in for the host program's class of the same name. */
package net.frontlinesms.plugins.forms.data.domain;

import java.util.List;

public class Form {
	private final int formMobileId;
	private final String name;
	private final List<FormField> fields;

	public Form(int formMobileId, String name, List<FormField> fields) {
		this.formMobileId = formMobileId;
		this.name = name;
		this.fields = fields;
	}

	public int getFormMobileId() {
		return formMobileId;
	}

	public String getName() {
		return name;
	}

	/** @return the fields, in order */
	public List<FormField> getFields() {
		return fields;
	}
}
