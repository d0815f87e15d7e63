/*
 * Checks DataNode's binary form by writing nodes with toByteArray and reading them back with read,
 * then comparing toString or the bytes. It also checks that the factory methods keep the given
 * type and ID, and that a child node serializes the same as a lone node.
 */
package com.belsavik.datanode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import com.belsavik.frontlinesms.forms.FormNodeBuilder;

public class DataNodeTest {
	@Test
	public void charNodePrintsItsValueOnce() {
		DataNode node = new DataNode();
		node.type = DataNode.TYPE_CHAR;
		node.id = 3;
		node.value = 'z';
		DataNode read = DataNode.read(new DataInputStream(new ByteArrayInputStream(node.toByteArray())));
		// The test expects TYPE_CHAR to print as type 4, with the value shown once after the round
		// trip.
		assertEquals("\n..type: 4; id: 3; value = z", read.toString());
	}

	@Test
	public void factoriesKeepTheGivenTypeAndId() {
		DataNode empty = DataNode.emptyNode(DataNode.TYPE_INT_ARRAY, 4);
		assertEquals(DataNode.TYPE_INT_ARRAY, empty.type);
		assertEquals(4, empty.id);
		assertEquals(3, DataNode.ofString(3, "a").id);
		assertEquals(5, DataNode.ofBytes(5, new byte[0]).id);
		assertEquals(6, DataNode.ofStrings(6, new String[0]).id);
		FormNodeBuilder builder = new FormNodeBuilder();
		builder.addChild(DataNode.ofString(10, "a"));
		assertEquals(1, builder.self().children().length);
	}

	@Test
	public void booleanArrayLongerThanEightRoundTrips() {
		// Elements 0 and 9 set: the writer sends the group holding 8 and 9 first, then 0 to 7.
		byte[] bytes = {0x25, DataNode.TYPE_BOOLEAN_ARRAY, 2, 0, 10, 0x02, 0x01};
		DataNode read = DataNode.read(new DataInputStream(new ByteArrayInputStream(bytes)));
		// 0x02 sets bit 1 of the group for elements 8 and 9, which is element 9, and 0x01 sets bit
		// 0, which is element 0. Writing the read node must give back these exact bytes.
		assertEquals("\n..type: 9; id: 2; value = [true,false,false,false,false,false,false,false,false,true]", read.toString());
		assertArrayEquals(bytes, read.toByteArray());
	}

	@Test
	public void innerNodeIsWrittenAlone() {
		DataNode tree = DataNode.ofChildren(1, new DataNode[] {DataNode.ofString(2, "a"), DataNode.ofString(3, "b")});
		// A child's bytes must match those of the same node built on its own.
		assertArrayEquals(DataNode.ofString(2, "a").toByteArray(), tree.children()[0].toByteArray());
	}
}
