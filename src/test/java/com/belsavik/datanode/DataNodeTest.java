package com.belsavik.datanode;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class DataNodeTest {
	@Test
	public void charNodePrintsItsValueOnce() {
		DataNode node = new DataNode();
		node.type = DataNode.TYPE_CHAR;
		node.id = 3;
		node.value = 'z';
		DataNode read = DataNode.read(new DataInputStream(new ByteArrayInputStream(node.toByteArray())));
		assertEquals("\n..type: 4; id: 3; value = z", read.toString());
	}
}
