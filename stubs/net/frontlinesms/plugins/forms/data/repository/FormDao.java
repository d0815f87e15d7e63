/* Stand-in for the host program's interface of the same name: the host hands its implementation in. */
package net.frontlinesms.plugins.forms.data.repository;

import net.frontlinesms.plugins.forms.data.domain.Form;

public interface FormDao {
	/** @return the form with this mobile ID, or null */
	Form getFromId(int formMobileId);
}
