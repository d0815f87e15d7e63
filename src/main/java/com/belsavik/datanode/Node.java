package com.belsavik.datanode;

/** Represents a node, of any type.
 *
 */
public interface Node
{
	/**
	 * Returns the DataNode behind this Node; DataNode returns itself.
	 */
	public DataNode self();
}
