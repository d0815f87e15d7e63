/*
 * Collects child nodes under a numeric ID and, when self() is called, converts each child through
 * its own self() and wraps the results with DataNode.ofChildren, so builders can nest. A static
 * helper maps form field types to the byte codes 0-11 in a fixed order.
 */
package com.belsavik.frontlinesms.forms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.frontlinesms.plugins.forms.data.domain.FormField;
import net.frontlinesms.plugins.forms.data.domain.FormFieldType;

import com.belsavik.datanode.DataNode;
import com.belsavik.datanode.Node;

public class FormNodeBuilder implements Node {

	/**
	 * Kept in insertion order; self() emits children in this order.
	 */
	private List<Node> children;
	private int id;

//> CONSTRUCTORS
	/**
	 * Create an empty node with the specified ID and no children.
	 */
	public FormNodeBuilder(final int id) {
		this.id = id;
		this.children = new ArrayList<Node>();
	}

	/** Create an empty node with ID 0 and no children. */
	public FormNodeBuilder() { this(0); }

//> PUBLIC METHODS
	public final DataNode self() {
		final DataNode[] nodes = new DataNode[this.children.size()];
		// Starts at -1 because each child is stored at the pre-incremented index, filling 0 to
		// size-1.
		int i = -1;
		for (final Node child : this.children) {
			nodes[++i] = child.self();
		}
		return DataNode.ofChildren(this.id, nodes);
	}

	public final void addChild(final Node child) {
		this.children.add(child);
	}

//> STATIC UTILITIES
	public static byte[] fieldTypeCodes(final Collection<FormField> fields) {
		// One code per field in the collection's iteration order; an empty collection gives an
		// empty array, and a type with no branch below throws IllegalStateException.
		final byte[] ret = new byte[fields.size()];
		// Incremented at the top of each loop so the first field lands at index 0.
		int currentField = -1;
		for (final FormField formField : fields) {
			currentField++;
			final FormFieldType type = formField.getType();
			if(type.equals(FormFieldType.CHECK_BOX)) ret[currentField] = 0;
			else if(type.equals(FormFieldType.CURRENCY_FIELD)) ret[currentField] = 1;
			else if(type.equals(FormFieldType.DATE_FIELD)) ret[currentField] = 2;
			else if(type.equals(FormFieldType.EMAIL_FIELD)) ret[currentField] = 3;
			else if(type.equals(FormFieldType.NUMERIC_TEXT_FIELD)) ret[currentField] = 4;
			else if(type.equals(FormFieldType.PASSWORD_FIELD)) ret[currentField] = 5;
			else if(type.equals(FormFieldType.PHONE_NUMBER_FIELD)) ret[currentField] = 6;
			else if(type.equals(FormFieldType.TEXT_FIELD)) ret[currentField] = 7;
			else if(type.equals(FormFieldType.TEXT_AREA)) ret[currentField] = 8;
			else if(type.equals(FormFieldType.TIME_FIELD)) ret[currentField] = 9;
			else if(type.equals(FormFieldType.TRUNCATED_TEXT)) ret[currentField] = 10;
			else if(type.equals(FormFieldType.WRAPPED_TEXT)) ret[currentField] = 11;
			else throw new IllegalStateException("Form field type not supported: " + type);
		}
		return ret;
	}
}
