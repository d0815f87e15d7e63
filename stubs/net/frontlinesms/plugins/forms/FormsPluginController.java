/* Stand-in for the host program's class of the same name: it hands the plug-in the host's FormDao. */
package net.frontlinesms.plugins.forms;

import net.frontlinesms.plugins.forms.data.repository.FormDao;

public class FormsPluginController {
	private final FormDao formDao;

	public FormsPluginController(FormDao formDao) {
		this.formDao = formDao;
	}

	public FormDao getFormDao() {
		return formDao;
	}
}
