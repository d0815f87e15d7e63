/*
 * Holds a tree of typed values and converts it to and from a compact big-endian byte form. Each
 * node has a type code and a small id, and keeps its data either as an int in value or as an
 * object in content. Trees are built with ofChildren, which links each child to its parent and
 * gives tree children their index. read rebuilds the same links from a stream, and toByteArray
 * writes them back out. Both walk the tree depth-first without recursion, climbing through parent
 * links and each tree node's stored index to reach the next sibling, so those two fields must
 * agree.
 */
package com.belsavik.datanode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implements Node only through self(); most state is in public fields, so callers can change type,
 * id or value directly, and the serialised form follows whatever those fields hold.
 */
public class DataNode implements Node
{
	/** 
	 * Node types, as written in the type byte of each serialised node.
	 */
	public static final int TYPE_TREE = 0x000;
	public static final int TYPE_BOOLEAN = 0x001;
	public static final int TYPE_TRUE_FALSE = 0x002;
	public static final int TYPE_SHORT = 0x003;
	public static final int TYPE_CHAR = 0x004;
	public static final int TYPE_INT = 0x005;
	public static final int TYPE_LONG = 0x006;
	public static final int TYPE_STRING = 0x007;
	/**
	 * Every array type from here on has bit 0x8 set and every scalar type above lacks it; read and
	 * toByteArray choose their array branch by that bit alone.
	 */
	public static final int TYPE_BOOLEAN_ARRAY = 0x009;
	public static final int TYPE_BYTE_ARRAY = 0x00a;
	public static final int TYPE_SHORT_ARRAY = 0x00b;
	public static final int TYPE_CHAR_ARRAY = 0x00c;
	public static final int TYPE_INT_ARRAY = 0x00d;
	public static final int TYPE_LONG_ARRAY = 0x00e;
	public static final int TYPE_STRING_ARRAY = 0x00f;
	
	private static Logger logger = Logger.getLogger(DataNode.class);
	
	/**
	 * Selects whether value or content carries the data and how read and toByteArray encode it; a
	 * code outside the TYPE_ constants makes both of them throw.
	 */
	public int type;
	
	/**
	 * Written as one byte by toByteArray; read as one byte unless the packing byte's id field is
	 * 2, in which case it is an unsigned short.
	 */
	public int id;
	/**
	 * Has three roles: the number for boolean, short, char and int nodes, the element count for
	 * array nodes, and, for tree nodes below the root, the node's index among its parent's
	 * children, which the traversals use to climb.
	 */
	public int value;
	/**
	 * Holds a Long, a String, a primitive or String array, or for tree nodes the DataNode[] of
	 * children; it stays null for scalar types kept in value.
	 */
	private Object content;
	/**
	 * Lets code that holds a Node reach the DataNode without a cast.
	 */
	public final DataNode self()
	{
		return this;
	}
	
	/**
	 * Gives value 0 and an empty child array; with TYPE_TREE this is a tree with no children,
	 * which toByteArray writes with a zero child count.
	 */
	public static DataNode emptyNode(int type, int id)
	{
		return new DataNode(type, id, 0,
				new DataNode[0]);
	}
	
	/**
	 * Null for a root; set by ofChildren and read, and followed upward by toByteArray, read and
	 * nextNodeWithId to find the next sibling.
	 */
	private DataNode parent;
	
	/**
	 * Blank node that read fills in field by field.
	 */
	public DataNode(){}
	
	private DataNode(int type, int id, int value, Object content)
	{
		this.type = type;
		this.id = id;
		this.value = value;
		this.content = content;
	}
	/**
	 * Keeps the given array itself as the child list, so later writes into that array show in the
	 * tree.
	 */
	public static DataNode ofChildren(int id, DataNode[] children)
	{
		DataNode result = new DataNode(TYPE_TREE, id, 0, children);
		for(int j = children.length - 1; j >= 0; j--) {
			// Only tree children get their index stored in value, while other children keep their
			// scalar or length; for children {string, tree, tree} the two trees get 1 and 2.
			if (children[j].type == TYPE_TREE) children[j].value = j;
			children[j].parent = result;
		}

		return result;
	}
	public static DataNode ofString(int id, String value)
	{
		return new DataNode(TYPE_STRING, id, 0, value);
	}
	
	public static DataNode ofBytes(int id, byte[] value)
	{
		// value records the length, which toByteArray writes as the array's count.
		return new DataNode(TYPE_BYTE_ARRAY, id, value.length, value);
	}
	public static DataNode ofInts(int id, int[] ints) {
		return new DataNode(TYPE_INT_ARRAY, id, ints.length, ints);
	}

	public static DataNode ofStrings(int id, String[] s) {
		return new DataNode(TYPE_STRING_ARRAY, id, s.length, s);
	}

	/**
	 * Works only when content is a Long, as read sets for TYPE_LONG; other content fails the cast,
	 * and null content throws NullPointerException.
	 */
	public final long asLong() {
		return ((Long)content).longValue();
	}

	public final String asString() {
		return (String)content;
	}

	/**
	 * Any stored byte other than 1, including 0 and -1, gives false.
	 */
	public final boolean isTrue() {
		return value == 1;
	}
	
	/**
	 * Appends one line per node, indented by depth+1 pairs of dots, then recurses one level deeper
	 * into tree children; a root at depth 0 starts with "..", and its children start with "....".
	 */
	private final static void appendNode(StringBuffer res, DataNode node, int depth)
	{
		if (node == null)
		{
			res.append('\n');
			for (int i=0; i<=depth; i++) res.append("..");
			res.append("<null node>");
			return;
		}
		res.append('\n');
		for (int i=0; i<=depth; i++) res.append("..");
		res.append("type: ");
		res.append(node.type);
		res.append("; id: ");
		res.append(node.id);
		switch (node.type) {
		case TYPE_STRING: res.append("; value = ");res.append(((String)node.content)); break;
		case TYPE_INT_ARRAY: 
			
			int[] ints = (int[])node.content;
			res.append("; value = ");
			// c starts as '[' and becomes ',' after the first element, so {1,2} prints as [1,2]
			// with no trailing comma.
			for(int j = 0, c='['; j < ints.length; j++, c=',') { res.append((char)c); res.append(ints[j]); }
			res.append(']');
			break;
		
		case TYPE_BYTE_ARRAY: 
			byte[] bytes = (byte[])node.content;
			res.append("; value = ");
			for(int j = 0, c='['; j < bytes.length; j++, c=',') { res.append((char)c); res.append(bytes[j]); }
			res.append(']');
			break;
			
		case TYPE_STRING_ARRAY: 			
			String[] strs = (String[])node.content;
			res.append("; value = ");
			for(int j = 0, c='['; j < strs.length; j++, c=',') { res.append((char)c); res.append(strs[j]); }
			res.append(']');
		break;
		
		case TYPE_LONG_ARRAY: 			
			long[] longs = (long[])node.content;
			res.append("; value = ");
			for(int j = 0, c='['; j < longs.length; j++, c=',') { res.append((char)c); res.append(longs[j]); }
			res.append(']');
		break;
		
		case TYPE_LONG: res.append("; value = ");res.append(((Long)node.content).longValue()); break;
		case TYPE_CHAR: res.append("; value = ");res.append((char)node.value); break;
		case TYPE_TRUE_FALSE:
		case TYPE_INT:
		case TYPE_SHORT: res.append("; value = ");res.append(node.value); break;
		case TYPE_TREE:
			Object childContent = node.content;
			// A tree node must hold a DataNode[]; null content, or a single DataNode in its place,
			// stops the dump with a RuntimeException that names the node.
			if(childContent == null) {
				throw new RuntimeException("No child array initialised for this node! (Node depth=" + depth + "; id=" + node.id + ")");
			} else if(childContent instanceof DataNode) {
				DataNode temp = (DataNode)childContent;
				throw new RuntimeException("Caught a NetData: type=" + temp.type + "; id=" + temp.id);
			}
			
			DataNode[] children = (DataNode[])childContent;
			
			for (int i=0; i<children.length; i++)
			{
				appendNode(res, children[i], depth+1);
			}
			break;
		
		case TYPE_BOOLEAN:
			res.append("; value = ");
			res.append(node.value == 1);
			break;
			
		case TYPE_BOOLEAN_ARRAY:
			boolean[] array = (boolean[])node.content;
			res.append("; value = ");
			for(int j = 0, c='['; j < array.length; j++, c=',') { res.append((char)c); res.append(array[j]); }
			res.append(']');
			break;
		
		case TYPE_CHAR_ARRAY:
			char[] carray = (char[])node.content;
			res.append("; value = ");
			for(int j = 0, c='['; j < carray.length; j++, c=',') { res.append((char)c); res.append(carray[j]); }
			res.append(']');
			break;
		
		case TYPE_SHORT_ARRAY:
			short[] sarray = (short[])node.content;
			res.append("; value = ");
			for(int j = 0, c='['; j < sarray.length; j++, c=',') { res.append((char)c); res.append(sarray[j]); }
			res.append(']');
			break;
		
		default: res.append("; ILLEGAL TYPE: "+node.type);
	}
	}
		
	/**
	 * Reads one packed tree and returns its root; any failure, including a checked IOException,
	 * leaves through sneakyThrow although the method declares no exceptions.
	 */
	public static DataNode read(DataInputStream dip) {
		try {

			// The packing byte fixes field widths for the whole tree: bits 0-1 set the child
			// count, bits 2-3 the id and bits 4-6 the array length. For 0x25, as toByteArray
			// writes, these are 1, 1 and 2: one-byte count, one-byte id and unsigned-short length.
			int packing = dip.readByte();
			
			int childCountPacking = packing & 3;
			int lengthPacking = (packing & 112) >> 4;
			int idPacking = (packing & 12) >> 2;
			
			DataNode result, current;
			result = current = new DataNode();
			
			int location = 0;
		

			// Each pass fills in current, then either descends into its first child or moves to
			// the next sibling, climbing as needed; the walk ends when the climb reaches the root.
			while(current != null)
			{
				
				// Read unsigned, so type codes above 0x7f stay positive.
				current.type = dip.read();
				current.id = (idPacking == 2)?dip.readUnsignedShort():dip.read();
				
				
				if (current.type == TYPE_BOOLEAN || current.type == TYPE_TRUE_FALSE)  current.value = dip.readByte();
				else if (current.type == TYPE_SHORT) current.value = dip.readShort();
				else if (current.type == TYPE_CHAR) current.value = dip.readChar();
				else if (current.type == TYPE_INT) current.value = dip.readInt();
				else if (current.type == TYPE_LONG) current.content = new Long(dip.readLong());
				
				
				else if (current.type == TYPE_STRING) { current.content = dip.readUTF(); }
				
				//Array Stuff
				else if((current.type & 8) != 0)
				{
					//Read in the array length
					current.value = lengthPacking == 3? (dip.read() << 16 | dip.readUnsignedShort()): (lengthPacking == 2? dip.readUnsignedShort(): dip.read());
					
					if(current.type == TYPE_BOOLEAN_ARRAY) {
						// (n+7)>>>3 rounds up to whole bytes, so 10 booleans take 2 bytes.
						DataInputStream in = new DataInputStream(new ByteArrayInputStream(readBytes(dip, (current.value + 7) >>> 3)));
						boolean[] theArray = new boolean[current.value];
						
						//The writer's bytes run from the last, possibly partial, group of eight down to the first; bit (k & 7) is element k.
						int temp = 0;
						for(int k = current.value - 1; k >= 0; k--) {
							// With 10 elements, k=9 reads the first byte (elements 9 and 8 in bits
							// 1 and 0), and k=7 reads the second byte, which holds elements 7 down
							// to 0.
							if((k & 7) == 7 || k == current.value - 1)
								temp = in.readUnsignedByte();
								
							theArray[k] = ((temp >>> (k & 7)) & 1) == 1;
							
						}
						
						current.content = theArray;
						
					} else if(current.type == TYPE_BYTE_ARRAY) {
						// readBytes throws EOFException if the stream ends before value bytes
						// arrive.
						byte[] arr = readBytes(dip, current.value);
						
						current.content = arr;
						
					} else if(current.type == TYPE_SHORT_ARRAY) {
						DataInputStream in = new DataInputStream(new ByteArrayInputStream(readBytes(dip, current.value * 2)));
						short[] arr = new short[current.value];
						
						for(int k = 0; k < current.value; k++) {
							arr[k] = in.readShort();
							
						}
						
						current.content = arr;
						
					} else if(current.type == TYPE_CHAR_ARRAY) {
						DataInputStream in = new DataInputStream(new ByteArrayInputStream(readBytes(dip, current.value * 2)));
						char[] arr = new char[current.value];
						
						for(int k = 0; k < current.value; k++) {
							arr[k] = in.readChar();
							
						}
						
						current.content = arr;
						
					} else if(current.type == TYPE_INT_ARRAY) {
						DataInputStream in = new DataInputStream(new ByteArrayInputStream(readBytes(dip, current.value * 4)));
						int[] arr = new int[current.value];
						
						for(int k = 0; k < current.value; k++) {
							arr[k] = in.readInt();
							
						}
						
						current.content = arr;
						
					} else if(current.type == TYPE_LONG_ARRAY) {
						DataInputStream in = new DataInputStream(new ByteArrayInputStream(readBytes(dip, current.value * 8)));
						long[] arr = new long[current.value];
						
						for(int k = 0; k < current.value; k++) {
							arr[k] = in.readLong();
							
						}
						
						current.content = arr;
						
					} else if(current.type == TYPE_STRING_ARRAY) {
						// Strings carry their own length prefix, so they are read one at a time
						// from the stream rather than as one fixed-size block.
						List<String> list = new ArrayList<String>();
						
						for(int k = 0; k < current.value; k++) {
							list.add(dip.readUTF());
							
						}
						
						current.content = list.toArray(new String[list.size()]);
						
					} else {
						throw new Exception("Unknown array type: " + current.type);
						
					}
					
				}
				
				
			
				
				//Tree node: create empty children, then descend into the first one
				else if(current.type == TYPE_TREE) {
					// The child count is one byte when its packing field is 1, otherwise an
					// unsigned short. Each child starts blank with value set to its index; the
					// climb relies on this for tree children, and leaf children overwrite it when
					// their own data is read.
					current.content = new DataNode[(childCountPacking == 1)?dip.read():dip.readUnsignedShort()];
					
					for(int k = ((DataNode[])current.content).length; --k >= 0;) {
						((DataNode[])current.content)[k] = new DataNode();
						((DataNode[])current.content)[k].value = k;
						((DataNode[])current.content)[k].parent = current;
					}
				
					if(((DataNode[])current.content).length > 0) {
						location = 0;
						current = ((DataNode[])current.content)[0];
						continue;
					}
					
					// A tree with no children is finished at once; location takes its own index so
					// the climb moves on to its next sibling.
					location = current.value;
				} else {
					throw new IOException("Unknown type: " + current.type);
				}
				
				// Determine Current Location
				for(location++; current.parent != null && location >= ((DataNode[])current.parent.content).length; location = current.parent.value + 1, current = current.parent);
				
				// After the climb, location indexes the next unvisited sibling; if the climb
				// reached the root, current becomes null and the walk ends.
				current = (current.parent == null)?null:((DataNode[])current.parent.content)[location];
				
			}
			
			return result;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192, so the buffer grows only as data
	 * arrives rather than being sized in advance from a count read off the stream. A stream that
	 * ends early gives EOFException, and length 0 gives an empty array.
	 */
	private static byte[] readBytes(DataInputStream dip, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		while (length > 0) {
			int n = dip.read(chunk, 0, Math.min(length, chunk.length));
			if (n < 0) throw new EOFException();
			out.write(chunk, 0, n);
			length -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Works only when content is a DataNode[], as for tree nodes and nodes from emptyNode; other
	 * content fails the cast.
	 */
	public final DataNode[] children() {
		return (DataNode[])this.content;
	}

	public final int[] asInts()
	{
		return (int[])this.content;
	}
	
	/**
	 * Writes this node and its subtree in the form read accepts, always under packing 0x25, and
	 * lets checked exceptions escape undeclared through sneakyThrow.
	 */
	public final byte[] toByteArray() {
		try {
			logger.debug("DataNode.toByteArray() : ENTRY");
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			logger.debug("Created BAOS (" + baos + ") and DOS (" + dos + ")");
			
			dos.write(0x25); //"packing"
			DataNode current1 = this;
			//Don't use this as a template for subsequent code looping over an array. I just want a helpful counter as below.
			int currentNodeChildIndex = 0;
			logger.debug("Added packing byte: " + 0x25 + ".  Now starting loop...");
			try {
				// Throughout the loop, currentNodeChildIndex is current1's index among its
				// parent's children: it is reset to 0 on each descent, incremented per finished
				// node and set to parent.value+1 on each climb.
				while (current1 != null) {
					logger.debug("current=" + current1);
					//Calculate the type and the id components of the combined entry
					logger.debug("Will write current.type: " + current1.type);
					dos.write(current1.type);
					logger.debug("Will write current.id: " + current1.id);
					// The id and, further down, the child count go out through write, which keeps
					// the low eight bits, matching the one-byte widths that packing 0x25 tells
					// read to expect.
					dos.write(current1.id);
					
					logger.debug("Writing value.  numericV=" + current1.value + "; obj=" + current1.content);
					if (current1.type == TYPE_BOOLEAN || current1.type == TYPE_TRUE_FALSE)  dos.write(current1.value);
					else if (current1.type == TYPE_SHORT) dos.writeShort(current1.value);
					else if (current1.type == TYPE_CHAR) dos.writeChar(current1.value);
					else if (current1.type == TYPE_INT) dos.writeInt(current1.value);
					else if (current1.type == TYPE_LONG) dos.writeLong(((Long)current1.content).longValue());
		
					
					else if (current1.type == TYPE_STRING) { dos.writeUTF((String)current1.content); }
					
					//Array Stuff
					else if((current1.type & 8) != 0)
					{
						// value is the count written, and for short, char, int, long and String
						// arrays it is also the number of elements written; writeShort keeps its
						// low 16 bits.
						dos.writeShort(current1.value);	//Write the length of the array filed.
						
						if(current1.type == TYPE_BOOLEAN_ARRAY) {
							boolean[] theArray = (boolean[])current1.content;
							
							//Pack bits from the last element down, emitting a byte at every multiple of eight.
							int temp = 0;
							// For 10 elements, k=8 writes a byte with elements 9 and 8 in bits 1
							// and 0, and k=0 writes elements 7 down to 0. temp is never cleared,
							// but write keeps only the low byte, by which point the older bits
							// have shifted out.
							for(int k = theArray.length - 1; k >= 0; k--) {
								temp <<= 1;
								if(theArray[k]) temp |= 1;
								
								if((k & 7) == 0) dos.write(temp);
							}
						} else if(current1.type == TYPE_BYTE_ARRAY) {
							byte[] bytes = (byte[])current1.content;
							
							dos.write(bytes);
						} else if(current1.type == TYPE_SHORT_ARRAY) {
							short[] sarray = (short[])current1.content;
							
							for(int k = 0; k < current1.value; k++) {
								dos.writeShort(sarray[k]);
								
							}
						} else if(current1.type == TYPE_CHAR_ARRAY) {
							char[] carray = (char[])current1.content;
							
							for(int k = 0; k < current1.value; k++) {
								dos.writeChar(carray[k]);
								
							}
						} else if(current1.type == TYPE_INT_ARRAY) {
							int[] iarray = (int[])current1.content;
							
							for(int k = 0; k < current1.value; k++) {
								dos.writeInt(iarray[k]);
								
							}
						} else if(current1.type == TYPE_LONG_ARRAY) {
							long[] larray = (long[])current1.content;
							
							for(int k = 0; k < current1.value; k++) {
								dos.writeLong(larray[k]);
								
							}
							
						} else if(current1.type == TYPE_STRING_ARRAY) {
							String[] sarray = (String[])current1.content;
							
							for(int k = 0; k < current1.value; k++) {
								dos.writeUTF(sarray[k]);
								
							}
							
						} else {
							throw new IOException("Uknown array type: " + current1.type);
							
						}
						
					}
		
					
					else if (current1.type == TYPE_TREE)
					{
						logger.debug("Current is a node...");
						//Get the correct child array
						DataNode[] myChildren = (DataNode[])current1.content;
						dos.write(myChildren.length);
						
						//If there are CHILDREN, go down into the first child.
							if (myChildren.length > 0)
							{
		
								currentNodeChildIndex = 0;
								logger.debug("Going down into child " + 0);
								current1 = myChildren[0];
								continue;
							}
						
					} else {
						if (current1.type == TYPE_TREE) throw new IOException();
						else throw new IOException("Uknown type: " + current1.type);
					}
					//Else we're at the bottom; attempt to bubble up.
					
					//Advance to the next sibling index before climbing.
					logger.debug("Move on one index from " + currentNodeChildIndex);
					// Moves past the node just written; the climb below checks whether that index
					// is still inside the parent's children.
					currentNodeChildIndex++;
					
					//Climb while the index is past the end of the parent's children, stopping at the node being written.
					while (current1 != this && current1.parent != null
							&& currentNodeChildIndex >= ((DataNode[])current1.parent.content).length)
					{
						// Climbing makes the parent current, so the next index to try is one past
						// the parent's own index.
						currentNodeChildIndex = current1.parent.value+1;
						current1 = current1.parent;
					}
					//Move to the next sibling, or finish at the node being written.
					logger.debug("Move to next child/attribute...");
					// Stopping at this lets a subtree be written on its own without running on
					// into its parent's later children.
					current1 = current1 == this || current1.parent == null? null: ((DataNode[])current1.parent.content)[currentNodeChildIndex];
					logger.debug("Loop complete.  Current now is: " + current1);
				}
			} catch (NullPointerException e)
			{
				logger.debug("Caught the naughty exception", e);
				// A null child, or missing content on a node that needs it, surfaces here as an
				// IOException.
				throw new IOException("Null node or content in the tree", e);
			}

			logger.debug("Returning BAOS.toByteArray(). BAOS=" + baos);
			return baos.toByteArray();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns the first node after this one in pre-order, this excluded, whose id matches, or null
	 * when none does. The walk carries on past this node's subtree into later siblings of its
	 * ancestors, to the end of the whole tree.
	 */
	public final DataNode nextNodeWithId(int id) {
		DataNode current = this;
		DataNode next;
		//Depth-first walk to the next node carrying the given id.
		do {
			DataNode[] children;
			if(current.type != TYPE_TREE || (children = (DataNode[])current.content).length <= 0) {
				DataNode ancestor = current;
				while(true) {
					if(ancestor.parent == null) {
						next = null;
						break;
					}
					DataNode[] siblings = ancestor.parent.children();
					// Finds ancestor's position by scanning for the same object rather than
					// reading value, so the search also works for leaf children, whose value is
					// not an index.
					int index = -1;
					do {
						index++;
					} while(siblings[index] != ancestor);
					index++;
					if(index < siblings.length) {
						next = siblings[index];
						break;
					}
					if(ancestor.parent == null) {
						next = null;
						break;
					}
					ancestor = ancestor.parent;
				}
			}
			else next = children[0];
			current = next;
		
		} while(next != null && id != current.id);
		
		return current;
	}

	@Override
	public String toString() {
		// Fails with RuntimeException if any tree node in the subtree lacks a child array.
		StringBuffer buf = new StringBuffer();
		
		appendNode(buf, this, 0);
		
		return buf.toString();
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
