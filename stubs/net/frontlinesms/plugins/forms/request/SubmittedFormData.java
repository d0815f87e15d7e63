/* Stand-in for the host program's class of the same name. */
package net.frontlinesms.plugins.forms.request;

import java.util.List;

import net.frontlinesms.plugins.forms.data.domain.ResponseValue;

/** One filled-in form: its values, in field order. */
public class SubmittedFormData {
	private final int formMobileId;
	private final int dataId;
	private final List<ResponseValue> dataValues;

	public SubmittedFormData(int formMobileId, int dataId, List<ResponseValue> dataValues) {
		this.formMobileId = formMobileId;
		this.dataId = dataId;
		this.dataValues = dataValues;
	}

	public int getFormMobileId() {
		return formMobileId;
	}

	public int getDataId() {
		return dataId;
	}

	public List<ResponseValue> getDataValues() {
		return dataValues;
	}
}
