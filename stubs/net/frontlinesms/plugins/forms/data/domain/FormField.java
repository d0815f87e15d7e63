/* Stand-in for the host program's class of the same name. */
package net.frontlinesms.plugins.forms.data.domain;

public class FormField {
	private final FormFieldType type;
	private final String label;

	public FormField(FormFieldType type, String label) {
		this.type = type;
		this.label = label;
	}

	public FormFieldType getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}
}
