/* Stand-in for the host program's class of the same name: only what the plug-in calls. */
package net.frontlinesms;

import org.apache.log4j.Logger;

public final class FrontlineUtils {
	/** @return the log4j logger for the given class */
	public static Logger getLogger(Class<?> clazz) {
		return Logger.getLogger(clazz);
	}
}
