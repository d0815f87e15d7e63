package com.belsavik.frontlinesms.forms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.frontlinesms.FrontlineUtils;
import net.frontlinesms.data.domain.FrontlineMessage;
import net.frontlinesms.plugins.forms.FormsMessageHandler;
import net.frontlinesms.plugins.forms.FormsPluginController;
import net.frontlinesms.plugins.forms.data.FormHandlingException;
import net.frontlinesms.plugins.forms.data.domain.Form;
import net.frontlinesms.plugins.forms.data.domain.FormField;
import net.frontlinesms.plugins.forms.data.domain.ResponseValue;
import net.frontlinesms.plugins.forms.data.repository.FormDao;
import net.frontlinesms.plugins.forms.request.DataSubmissionRequest;
import net.frontlinesms.plugins.forms.request.FormsRequestDescription;
import net.frontlinesms.plugins.forms.request.NewFormRequest;
import net.frontlinesms.plugins.forms.request.SubmittedFormData;
import net.frontlinesms.plugins.forms.response.FormsResponseDescription;
import net.frontlinesms.plugins.forms.response.NewFormsResponse;
import net.frontlinesms.plugins.forms.response.SubmittedDataResponse;

import com.belsavik.datanode.DataNode;
import com.belsavik.datanode.Node;

import org.apache.log4j.Logger;

/**
 * Decodes Base64 SMS text into framed form requests and encodes form responses as binary SMS
 * packets of at most 133 bytes.
 */
public class NewBelsavikMessageFormsHandler implements FormsMessageHandler {
	private Logger log = FrontlineUtils.getLogger(this.getClass());
	/**
	 * Incremented before each outgoing series, so the first series uses 1. It wraps from 127 to
	 * -128.
	 */
	private byte sequenceNumber;
	private FormDao formDao;

	/**
	 * Any failure, including ones that are already FormHandlingException, is rethrown wrapped in a
	 * new FormHandlingException.
	 */
	public FormsRequestDescription handleIncomingMessage(FrontlineMessage message) {
		String content = message.getTextContent();
		if(content == null) throw new FormHandlingException("Unable to process: message text was null.");
		// Surrounding whitespace is removed before decoding, because the decoder rejects any
		// character outside the Base64 alphabet.
		content = content.trim();
		if(content.length() == 0) throw new FormHandlingException("Unable to process: message text empty.");
		
		try {
			byte[] decodedBytes = Base64Decoder.decode(content.getBytes("UTF-8"));
			return this.parseRequest(decodedBytes);
		} catch(Throwable t) {
			throw new FormHandlingException(t);
		}
	}

	/** @see net.frontlinesms.plugins.forms.FormsMessageHandler#init(net.frontlinesms.plugins.forms.FormsPluginController) */
	public void init(FormsPluginController pluginController) {
		this.formDao = pluginController.getFormDao();
	}

//> PRIVATE HELPER METHODS - PARSING INCOMING REQUESTS
	/**
	 * Stage 1 of parsing process - parses extracts port, capabilities and type before passing
	 * it on to type-specific parsing methods.
	 * 
	 * @param requestData Request to parse.
	 * @return Description of the request.
	 */
	private FormsRequestDescription parseRequest(byte[] requestData) {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(requestData));
		try {
			int framingLength = dis.readUnsignedShort();

			// These two bytes form a big-endian unsigned 16-bit value that becomes the SMS port,
			// e.g. 0x1F 0x90 gives 8080.
			byte portByte = (byte) dis.read();
			int smsPort = (portByte & 0xff) << 8;
			portByte = (byte) dis.read();
			smsPort |= portByte & 0xff;
			
			// The framework header node must come before the data node. Both are read in this
			// order from the same stream.
			final DataNode frameworkHeaderNode, dataNode;
			try {
				frameworkHeaderNode = DataNode.read(dis);
				log.debug("Received framework node: " + frameworkHeaderNode);
				dataNode = DataNode.read(dis);
			} catch(Exception ex) {
				throw new FormHandlingException("Problem reading data from message.", ex);
			}
			// If no node after the header carries ID 1, capabilities is 0 and out-of-session SMS is
			// reported as unsupported.
			DataNode capabilitiesNode = frameworkHeaderNode.nextNodeWithId(1);
			int capabilities = (capabilitiesNode == null)? 0: capabilitiesNode.value;
			// Only bit 0 of the capabilities value is used.
			boolean outOfSessionSupport = (capabilities & 0x01) != 0;
			
			final FormsRequestDescription ret;
			switch(dataNode.id) {
				case 1: // data submission
					ret = this.readDataSubmission(dataNode);
					break;
				case 2: // new form request
					ret = this.readNewFormRequest(dataNode);
					break;
				default:
					throw new FormHandlingException("Unrecognized message type: " + dataNode.id);
			}
			
			// Port and capability flags are applied after the request is built, whatever its type.
			ret.setSmsPort(smsPort);
			ret.setOutOfSessionSmsSupported(outOfSessionSupport);
			
			return ret;
		} catch (IOException ex) {
			throw new FormHandlingException(ex);
		} finally {
			try {
				dis.close();
			} catch (final IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads up the current, new form request protocol.
	 */
	private NewFormRequest readNewFormRequest(DataNode datanode) {
		log.trace("Client has requested new forms.");
		// A set is used, so repeated form IDs from the phone are collapsed.
		final Collection<Integer> knownFormIds = new HashSet<Integer>();
		for (int formId : datanode.asInts()) {
			knownFormIds.add(formId);
		}
		return new NewFormRequest(knownFormIds);
	}

	/**
	 * Reads up data submission messages.
	 */
	private DataSubmissionRequest readDataSubmission(DataNode dataNode) {
		log.trace("Client is submitting form data.");
		final Set<SubmittedFormData> submittedForms = new HashSet<SubmittedFormData>();
		
		// Go through the forms and read up the data for each one.
		for (DataNode formNode : dataNode.children()) {
			final int formId = formNode.id;
			log.debug("\tParsing data for form: " + formId);
			// An unknown form ID does not stop parsing. Its values are submitted as read, without
			// conversion.
			final Form form = this.formDao.getFromId(formId);
			if(form == null) {
				log.warn("Form not found with mobile ID.  Data will not be processed properly. " + formId);
			}
			
			// Go through each of the incoming forms and read up the data for them.
			for (final DataNode data : formNode.children()) {
				final int dataId = data.id;
				
				
				final List<ResponseValue> values = readResponseValues(data.children());
				// Convert some data so that it can be precessed as normal
				if(form != null) convertResponseValues(form, values);
				submittedForms.add(new SubmittedFormData(formId, dataId, values));
			}
		}
		return new DataSubmissionRequest(submittedForms);
	}

	/**
	 * Does type conversions required to get arbitrary input values where they need to be before they can
	 * be processed further.
	 */
	private void convertResponseValues(Form form, List<ResponseValue> values) {
		final Collection<FormField> fields = form.getFields();
		int i = 0;
		for (FormField field : fields) {
			if(! field.getType().hasValue()) continue; // If the field doesn't have a value, then move on to the next one
			ResponseValue value = values.get(i);
			switch(field.getType()) {
				case TIME_FIELD: {
					// Throws NumberFormatException if the value is not a whole number.
					final long longValue = Long.parseLong(value.toString());
					// The two lowest decimal digits are the minutes, the remaining digits the hours.
					String minutes = String.valueOf(longValue % 100);
					if(minutes.length() < 2) minutes = "0" + minutes;
					String hours = String.valueOf(longValue / 100);
					if(hours.length() < 2) hours = "0" + hours;
					value = new ResponseValue(hours + ":" + minutes);
				} break;
				case DATE_FIELD: {
					final long longValue = Long.parseLong(value.toString());
					// Split the number into its two lowest decimal digits, the next two digits and the rest.
					String day = String.valueOf(longValue % 100);
					if(day.length() < 2) day = "0" + day;
					// Whatever remains after the two lowest digits of this quotient becomes the
					// last part, without padding.
					final long month = longValue / 100;
					String monthString = String.valueOf(month % 100);
					if(monthString.length() < 2) monthString = "0" + monthString;
					value = new ResponseValue(day + "/" + monthString + "/" + (month / 100));
				} break;
				case CURRENCY_FIELD: {
					// The value is split around 10^4: the quotient, a '.', then the remainder padded to four digits
					final int decimalPlaceMultiplier = (int)Math.pow(10, 4);
					final long numericValue = Long.parseLong(value.toString());
					final long leftSide = numericValue / decimalPlaceMultiplier;
					final long rightSide = numericValue % decimalPlaceMultiplier;
					String fraction = String.valueOf(rightSide);
					while(fraction.length() < String.valueOf(decimalPlaceMultiplier).length() - 1) fraction = "0" + fraction;
					value = new ResponseValue(leftSide + "." + fraction);
				} break;
				case EMAIL_FIELD: {
					// The two parts of the address are separated by a NUL character.
					final String originalValue = value.toString();
					// If there is no NUL character, indexOf returns -1 and substring(0, -1) throws
					// StringIndexOutOfBoundsException.
					final int separatorIndex = originalValue.indexOf(0);
					value = new ResponseValue(originalValue.substring(separatorIndex + 1) + '@' + originalValue.substring(0, separatorIndex));
				} break;
			}
			//we replace the value
			values.set(i, value);
			i++;	
		} 
	}

	/** Get a list of response objects from a series of datanodes. */
	private static List<ResponseValue> readResponseValues(DataNode[] children) {
		List<ResponseValue> ret = new ArrayList<ResponseValue>();
		for(final DataNode child : children) {
			final String value;
			switch(child.type) {
				case DataNode.TYPE_STRING:
					value = child.asString();
					break;
				case DataNode.TYPE_TRUE_FALSE:
				case DataNode.TYPE_SHORT:
				case DataNode.TYPE_INT:
					// These three node types are all carried in the int value field and reported
					// as decimal text.
					value = Integer.toString(child.value);
					break;
				case DataNode.TYPE_CHAR:
					value = (char) child.value + "";
					break;
				case DataNode.TYPE_LONG:
					value = Long.toString(child.asLong());
					break;
				case DataNode.TYPE_BOOLEAN:
					value = Boolean.toString(child.isTrue());
					break;
				default:
					// Once it reaches handleIncomingMessage, this is rethrown wrapped in a
					// FormHandlingException.
					throw new IllegalStateException("Unrecognized node type in forms request: " + child.type);
			}
			ret.add(new ResponseValue(value));
		}
		return ret;
	}

	// >> OUTGOING MESSAGE CONSTRUCTION
	/**
	 * Serialise the outgoing message description and return in the form of a collection of binary messages.
	 * @return {@link FrontlineMessage} instances which may be sent to a phone.
	 */
	public Collection<FrontlineMessage> handleOutgoingMessage(FormsResponseDescription message) {
		if(message instanceof NewFormsResponse) {
			return this.encodeNewFormsResponse((NewFormsResponse)message);
		} else if (message instanceof SubmittedDataResponse) {
			return this.encodeSubmittedDataResponse((SubmittedDataResponse) message);
		} else {
			throw new IllegalStateException("Unknown response type: " + message);
		}
	}

	/** Encode a {@link SubmittedDataResponse} as an outgoing message. */
	private Collection<FrontlineMessage> encodeSubmittedDataResponse(SubmittedDataResponse message) {
		log.trace("Client is submitting form data.");
		// Form IDs and data IDs are stored in two parallel arrays, so index i in each refers to
		// the same submission.
		final SubmittedFormData[] submittedDataArray = message.getSubmittedData().toArray(new SubmittedFormData[0]);
		final int[] mobileFormIds = new int[submittedDataArray.length];
		final int[] dataIds = new int[submittedDataArray.length];
		for (int i = mobileFormIds.length - 1; i >= 0; i--) {
			final SubmittedFormData formData = submittedDataArray[i];
			mobileFormIds[i] = formData.getFormMobileId();
			dataIds[i] = formData.getDataId();
		}
		// Response node 3 has child 1 holding the form IDs and child 2 holding the matching data
		// IDs.
		return this.toOutgoingMessages(DataNode.ofChildren(
						3, 
						new DataNode[] {
							DataNode.ofInts(1, mobileFormIds),
							DataNode.ofInts(2, dataIds)}));
	}

	/** Encode a {@link NewFormsResponse} as an outgoing message. */
	private Collection<FrontlineMessage> encodeNewFormsResponse(NewFormsResponse message) {
		final Collection<Form> newForms = message.getNewForms();

		// If there are no new forms then return a message which corresponds to this
		if(newForms.size() <= 0) {
			// Node 2 with no children tells the phone there are no new forms.
			return this.toOutgoingMessages(new FormNodeBuilder(2));
		} else {
			FormNodeBuilder newFormsDataNode = new FormNodeBuilder(1);

			// Go through each of the forms and encode them
			for (final Form form : newForms) {
				final DataNode encodedForm = encodeForm(form);
				newFormsDataNode.addChild(encodedForm);
			}
			
			try {
				return this.toOutgoingMessages(newFormsDataNode);
			} catch (final MessageTooBigException ex) {
				// If the above message is too big (i.e. if there are too many new forms)
				// then split the forms up in to separate messages and try again
				// If there is only one form, it cannot be split any further
				if(newForms.size() <= 1) throw ex;
				
				// Each form becomes its own node-1 message. A single form that is still too big
				// makes MessageTooBigException propagate.
				final Collection<FrontlineMessage> messages = new LinkedList<FrontlineMessage>();
				for(final Form form : newForms) {
					final DataNode newFormData = DataNode.ofChildren(1, new DataNode[]{encodeForm(form)});
					final Collection<FrontlineMessage> subMessages = this.toOutgoingMessages(newFormData);
					messages.addAll(subMessages);
				}
				return messages;
			}
		}
	}

	/**
	 * Translate a form into data node structure.
	 */
	private static DataNode encodeForm(Form form) {
		final FormNodeBuilder dataNodes = new FormNodeBuilder(form.getFormMobileId());
		
		// add the name
		dataNodes.addChild(DataNode.ofString(10, form.getName()));
		
		// add the field names
		final Collection<FormField> fields = form.getFields();
		final List<String> fieldNames = new ArrayList<String>();
		for(FormField field : fields) {
			fieldNames.add(field.getLabel());
		}
		dataNodes.addChild(DataNode.ofStrings(8, fieldNames.toArray(new String[fieldNames.size()])));
		
		// add the field types
		final byte[] fieldTypeCodes = FormNodeBuilder.fieldTypeCodes(form.getFields());
		dataNodes.addChild(DataNode.ofBytes(9, fieldTypeCodes));
		
		return dataNodes.self();
	}

	/**
	 * Convert a tree of {@link DataNode}s into the appropriate number of {@link FrontlineMessage} instances
	 * to communicate the message to the phone.
	 * @param node Root of the data to send.
	 */
	private Collection<FrontlineMessage> toOutgoingMessages(Node node) {
		try {
			// An empty 'framework' node precedes the data.
			DataNode frameworkHeaderNode = DataNode.emptyNode(DataNode.TYPE_TREE, 0);
			
			// serialise the data node
			final byte[] frameworkHeaderNodeData = frameworkHeaderNode.toByteArray();
			byte[] data = node.self().toByteArray();

			// Build the data to be split, beginning with an encoding format code
			final ByteArrayOutputStream dataOut = new ByteArrayOutputStream(1 + frameworkHeaderNodeData.length + data.length);
			// Format code 1 has its top bit clear. An unsplit packet therefore starts with 0x01,
			// while split packets start with a header byte that has 0x80 set.
			dataOut.write(1);
			dataOut.write(frameworkHeaderNodeData);
			dataOut.write(data);
			data = dataOut.toByteArray();
			
			// Split the data into several messages
			final byte[][] messagePayloads = splitPayload(data, ++this.sequenceNumber);
			
			// build in to outgoing messages
			final Collection<FrontlineMessage> messages = new ArrayList<FrontlineMessage>();
			for(byte[] payload : messagePayloads) {
				// Each packet becomes a separate binary message stamped with the current time.
				final FrontlineMessage outgoing = FrontlineMessage.createBinaryOutgoingMessage(System.currentTimeMillis(), "", "", 0, payload);
				messages.add(outgoing);
			}
			return messages;
		} catch(final IOException ex) {
			throw new FormHandlingException("There was an error splitting datanode into a byte array", ex);
		}
	}
	
	/**
	 * Split up a payload in to several sub-components such that they will fit in to an SMS-sized packet when
	 * encoded.
	 * @param dataToBeSent Payload to be split up.  This should <strong>not</strong> be too big to fit in to an SMS when encoded.
	 * @param sequenceNumber ID of this series of packets.
	 * @return Array containing the packet array of byte arrays, so that if there are <code>n</code> packets, the zeroth element (<tt>result[0]</tt>) is the byte array for the first packet in the sequence and the <code>(n-1)</code>th element (<tt>result[n-1]</tt>) is the byte array for the last packet in the sequence.
	 */
	private static byte[][] splitPayload(byte[] dataToBeSent, byte sequenceNumber) {
		// if the data will fit in an sms then send as one packet
		if(dataToBeSent.length <= 133) return new byte[][] { dataToBeSent };
		// otherwise split in to ceil(dataToBeSent.length / 131) packets
		
		final int numberOfPackets = (dataToBeSent.length + 131 - 1) / 131;
		
		// The packet index and count each have only 3 header bits, so at most 8 packets, 8 × 131 =
		// 1048 bytes, can be sent.
		if(numberOfPackets > 8) throw new MessageTooBigException("Message data was too big (" + dataToBeSent.length + "b).  Cannot split a message into so many parts: " + numberOfPackets);
			
		final byte[][] packets = new byte[numberOfPackets][];
		for(int i=0; i<numberOfPackets; ++i) {
			// Every packet carries 131 data bytes except the last. For example, 300 bytes gives 3
			// packets of 131, 131 and 38 bytes.
			final int packetDataLength = Math.min(i*131+131, dataToBeSent.length) - (i * 131);
			final byte[] packetData = new byte[packetDataLength + 2];
			// header byte: split flag, packet count - 1 in bits 3-5, packet index in bits 0-2
			packetData[0] = (byte) ((((numberOfPackets - 1) & 7) << 3) | (i & 7) | 0x80);
			packetData[1] = sequenceNumber;
			System.arraycopy(dataToBeSent, i * 131, packetData, 2, packetDataLength);

			packets[i] = packetData;
		}
		return packets;
	}
}
