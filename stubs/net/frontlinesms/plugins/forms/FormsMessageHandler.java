/* Stand-in for the host program's interface of the same name, through which its forms feature loads a handler. */
package net.frontlinesms.plugins.forms;

import java.util.Collection;

import net.frontlinesms.data.domain.FrontlineMessage;
import net.frontlinesms.plugins.forms.request.FormsRequestDescription;
import net.frontlinesms.plugins.forms.response.FormsResponseDescription;

public interface FormsMessageHandler {
	/** Called once by the host before any message is handled. */
	void init(FormsPluginController pluginController);

	/** Turns a message received from a phone into a request. */
	FormsRequestDescription handleIncomingMessage(FrontlineMessage message);

	/** Turns the host's reply into the messages to send to the phone. */
	Collection<FrontlineMessage> handleOutgoingMessage(FormsResponseDescription response);
}
