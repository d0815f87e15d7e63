/*
 * Drives NewBelsavikMessageFormsHandler both ways. Incoming tests build a Base64 text SMS from a
 * port prefix, a framework header node and a data node, then check the request that comes back.
 * Outgoing tests pass a response and read its binary payloads as a format code, an empty framework
 * node and the data node; split replies are joined from their packets first. setUp serves forms 1
 * and 2 through a FormDao that is the map's get.
 */
package com.belsavik.frontlinesms.forms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.frontlinesms.data.domain.FrontlineMessage;
import net.frontlinesms.plugins.forms.FormsPluginController;
import net.frontlinesms.plugins.forms.data.FormHandlingException;
import net.frontlinesms.plugins.forms.data.domain.Form;
import net.frontlinesms.plugins.forms.data.domain.FormField;
import net.frontlinesms.plugins.forms.data.domain.FormFieldType;
import net.frontlinesms.plugins.forms.data.domain.ResponseValue;
import net.frontlinesms.plugins.forms.request.DataSubmissionRequest;
import net.frontlinesms.plugins.forms.request.NewFormRequest;
import net.frontlinesms.plugins.forms.request.SubmittedFormData;
import net.frontlinesms.plugins.forms.response.NewFormsResponse;
import net.frontlinesms.plugins.forms.response.SubmittedDataResponse;

import org.junit.Before;
import org.junit.Test;

import com.belsavik.datanode.DataNode;

public class NewBelsavikMessageFormsHandlerTest {
	/**
	 * Looked up through forms::get, which gives null for IDs not put here, such as 3 in the
	 * submission test.
	 */
	private final Map<Integer, Form> forms = new HashMap<Integer, Form>();
	private final NewBelsavikMessageFormsHandler handler = new NewBelsavikMessageFormsHandler();

	@Before
	public void setUp() {
		// Form 1 has six fields, but WRAPPED_TEXT is display-only, so a submission carries five
		// values for it: name, time, date, currency and email.
		forms.put(1, form(1, "Visit", FormFieldType.TEXT_FIELD, "Name", FormFieldType.WRAPPED_TEXT, "Please fill in",
				FormFieldType.TIME_FIELD, "Start", FormFieldType.DATE_FIELD, "Day", FormFieldType.CURRENCY_FIELD, "Paid", FormFieldType.EMAIL_FIELD, "Mail"));
		forms.put(2, form(2, "Stock", FormFieldType.NUMERIC_TEXT_FIELD, "Count", FormFieldType.CHECK_BOX, "Done"));
		handler.init(new FormsPluginController(forms::get));
	}

//> INCOMING
	@Test
	public void newFormRequestGivesKnownFormsPortAndCapabilities() {
		// A data node with ID 2 gives a NewFormRequest. The list 2, 5, 2 must come back as the two
		// distinct IDs 2 and 5, and header(1) must turn on out-of-session SMS.
		NewFormRequest request = (NewFormRequest) handler.handleIncomingMessage(incoming(header(1), DataNode.ofInts(2, new int[] {2, 5, 2})));
		assertEquals(new HashSet<Integer>(Arrays.asList(2, 5)), new HashSet<Integer>(request.getCurrentFormMobileIds()));
		assertEquals(2, request.getCurrentFormMobileIds().size());
		assertEquals(8080, request.getSmsPort());
		assertTrue(request.isOutOfSessionSmsSupported());

		// A header without the capabilities child gives no out-of-session support, and an empty
		// list gives no known forms.
		request = (NewFormRequest) handler.handleIncomingMessage(incoming(DataNode.ofChildren(0, new DataNode[0]), DataNode.ofInts(2, new int[0])));
		assertTrue(request.getCurrentFormMobileIds().isEmpty());
		assertFalse(request.isOutOfSessionSmsSupported());
	}

	@Test
	public void dataSubmissionConvertsValuesOfKnownFormsOnly() {
		// Data node ID 1 holds one child per form mobile ID (1 and 3). Each of those holds one
		// child per data ID (7 and 9, then 8), with the field values in order.
		DataNode submission = DataNode.ofChildren(1, new DataNode[] {
				DataNode.ofChildren(1, new DataNode[] {
						DataNode.ofChildren(7, new DataNode[] {DataNode.ofString(10, "Ann"), intNode(1430), intNode(20260305), intNode(1234567), DataNode.ofString(10, "example.org\0ann")}),
						DataNode.ofChildren(9, new DataNode[] {DataNode.ofString(10, "Bo"), intNode(905), intNode(20260305), intNode(1230045), DataNode.ofString(10, "example.org\0bo")})}),
				DataNode.ofChildren(3, new DataNode[] {
						DataNode.ofChildren(8, new DataNode[] {intNode(1430), DataNode.ofString(10, "example.org\0ann")})})});
		DataSubmissionRequest request = (DataSubmissionRequest) handler.handleIncomingMessage(incoming(header(0), submission));
		assertEquals(8080, request.getSmsPort());
		assertFalse(request.isOutOfSessionSmsSupported());
		Map<String, List<String>> values = new HashMap<String, List<String>>();
		for(SubmittedFormData data : request.getSubmittedData()) {
			List<String> strings = new ArrayList<String>();
			for(ResponseValue value : data.getDataValues()) strings.add(value.toString());
			values.put(data.getFormMobileId() + "/" + data.getDataId(), strings);
		}
		// Form 3 is not in the map, yet its data is still returned, with its values left as sent.
		assertEquals(3, values.size());
		List<String> visit = values.get("1/7");
		assertEquals("Ann", visit.get(0));
		// Conversions for the known form: time 1430 becomes 14:30, date 20260305 becomes
		// 05/03/2026, and currency 1234567 becomes 123.4567. The email, domain then NUL then user,
		// becomes user@domain. Zeros after the point stay, so 1230045 gives 123.0045.
		assertEquals("14:30", visit.get(1));
		assertEquals("05/03/2026", visit.get(2));
		assertEquals("123.4567", visit.get(3));
		assertEquals("ann@example.org", visit.get(4));
		assertEquals("123.0045", values.get("1/9").get(3));
		assertEquals(Arrays.asList("1430", "example.org\0ann"), values.get("3/8"));
	}

	@Test
	public void badMessagesAreRefused() {
		// A blank text and a text holding '*' are refused, as is a data node with ID 3 under a
		// valid header.
		assertThrows(FormHandlingException.class, () -> handler.handleIncomingMessage(FrontlineMessage.createIncomingMessage(" \n")));
		assertThrows(FormHandlingException.class, () -> handler.handleIncomingMessage(FrontlineMessage.createIncomingMessage("AAAf*CUA")));
		assertThrows(FormHandlingException.class, () -> handler.handleIncomingMessage(incoming(header(1), DataNode.ofInts(3, new int[0]))));
	}

//> OUTGOING
	@Test
	public void newFormsReplyCarriesEachForm() {
		List<FrontlineMessage> messages = new ArrayList<FrontlineMessage>(handler.handleOutgoingMessage(new NewFormsResponse(Arrays.asList(forms.get(1), forms.get(2)))));
		// A reply that fits gives one message. Its node has ID 1 and one child per form, whose ID
		// is the mobile ID and whose children are the name, the labels and the field type codes.
		assertEquals(1, messages.size());
		DataNode reply = readReply(messages.get(0).getBinaryContent());
		assertEquals(1, reply.id);
		assertEquals(2, reply.children().length);
		DataNode visit = reply.children()[0];
		assertEquals(1, visit.id);
		assertEquals("Visit", visit.children()[0].asString());
		// Labels include the display-only one. The codes 7,11,9,2,1,3 match each type's position
		// in FormFieldType's declared order.
		assertTrue(visit.children()[1].toString().endsWith("value = [Name,Please fill in,Start,Day,Paid,Mail]"));
		assertTrue(visit.children()[2].toString().endsWith("value = [7,11,9,2,1,3]"));
		assertEquals(2, reply.children()[1].id);
		assertTrue(reply.children()[1].children()[2].toString().endsWith("value = [4,0]"));
		// A form without a name can't be written; no cut-short reply is sent.
		assertThrows(FormHandlingException.class, () -> handler.handleOutgoingMessage(new NewFormsResponse(Arrays.asList(form(4, null)))));

		// With no forms the reply node has ID 2 and no children.
		messages = new ArrayList<FrontlineMessage>(handler.handleOutgoingMessage(new NewFormsResponse(new ArrayList<Form>())));
		assertEquals(1, messages.size());
		reply = readReply(messages.get(0).getBinaryContent());
		assertEquals(2, reply.id);
		assertEquals(0, reply.children().length);
	}

	@Test
	public void bigNewFormsReplyIsSplitIntoPackets() {
		Form big = form(3, "Big", FormFieldType.TEXT_FIELD, label(150), FormFieldType.TEXT_FIELD, label(100));
		List<FrontlineMessage> packets = new ArrayList<FrontlineMessage>(handler.handleOutgoingMessage(new NewFormsResponse(Arrays.asList(big))));
		// Labels of 150 and 100 characters can't fit a packet of at most 133 bytes, so the reply
		// spreads over three.
		assertEquals(3, packets.size());
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for(int i = 0; i < packets.size(); i++) {
			byte[] payload = packets.get(i).getBinaryContent();
			// Each first byte has 0x80 set, 2 shifted into bits 3 to 5 for these three packets,
			// and the packet index in the low three bits, so the second packet starts with 0x91.
			assertEquals((byte) (0x80 | 2 << 3 | i), payload[0]);
			assertEquals(1, payload[1]);
			assertTrue(payload.length <= 133);
			// Dropping each packet's two leading bytes and joining the rest in order must give a
			// whole unsplit reply.
			joined.write(payload, 2, payload.length - 2);
		}
		DataNode reply = readReply(joined.toByteArray());
		assertTrue(reply.children()[0].children()[1].toString().endsWith("value = [" + label(150) + "," + label(100) + "]"));

		// Nine forms of about 120 bytes each need more than 8 packets together, so each goes alone.
		List<Form> many = new ArrayList<Form>();
		for(int id = 10; id < 19; id++) many.add(form(id, "F", FormFieldType.TEXT_FIELD, label(100)));
		List<FrontlineMessage> messages = new ArrayList<FrontlineMessage>(handler.handleOutgoingMessage(new NewFormsResponse(many)));
		// Each form comes back in its own unsplit message with reply ID 1, in the order the forms
		// were given.
		assertEquals(9, messages.size());
		for(int i = 0; i < 9; i++) {
			reply = readReply(messages.get(i).getBinaryContent());
			assertEquals(1, reply.id);
			assertEquals(1, reply.children().length);
			assertEquals(10 + i, reply.children()[0].id);
		}
	}

	@Test
	public void submittedDataAcknowledgementListsFormAndDataIds() {
		List<SubmittedFormData> submitted = Arrays.asList(new SubmittedFormData(1, 7, new ArrayList<ResponseValue>()), new SubmittedFormData(2, 8, new ArrayList<ResponseValue>()));
		Collection<FrontlineMessage> messages = handler.handleOutgoingMessage(new SubmittedDataResponse(submitted));
		assertEquals(1, messages.size());
		DataNode reply = readReply(messages.iterator().next().getBinaryContent());
		// The node has ID 3 and two int children paired by position: ID 1 lists form mobile IDs,
		// and ID 2 lists the matching data IDs.
		assertEquals(3, reply.id);
		assertEquals(1, reply.children()[0].id);
		assertArrayEquals(new int[] {1, 2}, reply.children()[0].asInts());
		assertEquals(2, reply.children()[1].id);
		assertArrayEquals(new int[] {7, 8}, reply.children()[1].asInts());
	}

//> HELPERS
	/** Fields as type, label pairs. */
	private static Form form(int mobileId, String name, Object... fields) {
		// An odd count of arguments fails at fields[i + 1]. form(4, null) gives a nameless form
		// with no fields.
		List<FormField> list = new ArrayList<FormField>();
		for(int i = 0; i < fields.length; i += 2) list.add(new FormField((FormFieldType) fields[i], (String) fields[i + 1]));
		return new Form(mobileId, name, list);
	}

	private static String label(int length) {
		char[] chars = new char[length];
		Arrays.fill(chars, 'x');
		return new String(chars);
	}

	private static DataNode intNode(int value) {
		DataNode node = new DataNode();
		// Built by hand with ID 1. It is used for every int value and for the capabilities node.
		node.type = DataNode.TYPE_INT;
		node.id = 1;
		node.value = value;
		return node;
	}

	/** Framework header; with a capabilities node (ID 1) unless capabilities is 0. */
	private static DataNode header(int capabilities) {
		return DataNode.ofChildren(0, capabilities == 0 ? new DataNode[0] : new DataNode[] {intNode(capabilities)});
	}

	/** A text SMS from port 8080 carrying the header and data nodes, as a phone sends it. */
	private static FrontlineMessage incoming(DataNode header, DataNode data) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The four bytes 00 00 1f 90, read as a big-endian int, give 8080, the port each incoming
		// test expects from getSmsPort.
		bytes.write(0);
		bytes.write(0);
		bytes.write(0x1f);
		bytes.write(0x90);
		byte[] headerBytes = header.toByteArray();
		byte[] dataBytes = data.toByteArray();
		bytes.write(headerBytes, 0, headerBytes.length);
		bytes.write(dataBytes, 0, dataBytes.length);
		// The bytes travel as Base64 text, since an incoming message here holds only text content.
		return FrontlineMessage.createIncomingMessage(Base64.getEncoder().encodeToString(bytes.toByteArray()));
	}

	/** Reads the data node of an unsplit reply: format code 1, the empty framework node, then the data. */
	private static DataNode readReply(byte[] payload) {
		assertEquals(1, payload[0]);
		// Offset 1 skips the format code. The framework node and the data node are then read in
		// turn from the same stream.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload, 1, payload.length - 1));
		DataNode header = DataNode.read(in);
		assertEquals(0, header.children().length);
		return DataNode.read(in);
	}
}
