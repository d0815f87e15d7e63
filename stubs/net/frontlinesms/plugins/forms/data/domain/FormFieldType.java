/* Stand-in for the host program's enum of the same name. */
package net.frontlinesms.plugins.forms.data.domain;

public enum FormFieldType {
	CHECK_BOX, CURRENCY_FIELD, DATE_FIELD, EMAIL_FIELD, NUMERIC_TEXT_FIELD, PASSWORD_FIELD,
	PHONE_NUMBER_FIELD, TEXT_FIELD, TEXT_AREA, TIME_FIELD, TRUNCATED_TEXT, WRAPPED_TEXT;

	/** @return false for the display-only text types, which the phone sends no value for */
	public boolean hasValue() {
		return this != TRUNCATED_TEXT && this != WRAPPED_TEXT;
	}
}
