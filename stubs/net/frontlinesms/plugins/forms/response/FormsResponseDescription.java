/* Stand-in for the host program's class of the same name. */
package net.frontlinesms.plugins.forms.response;

/** A reply that the host sends to a phone. */
public abstract class FormsResponseDescription {
}
