/*
 * Turns the raw bytes of a composite event packet into a tree of labelled nodes. decode walks the
 * buffer with one byte cursor, reading a suspend policy, an event count and then, for each event,
 * its kind, request id and kind-specific fields. It uses the id widths and the number, string,
 * location and tagged-value readers inherited from Decoder. Every field is read in wire order and
 * the cursor moves by exactly its width, so Decoder's id sizes must match the sender's sizes
 * before decode is called. The root node holds the policy and count nodes, and every event node
 * hangs under the count node.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.debug.server.executable.ExecutableSymbolLookup;
import com.zalvolin.debug.server.jdwp.EventRequest;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.FieldId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ObjectId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ReferenceTypeId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Location;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.TaggedValue;

public final class CompositeEventParser extends Decoder {

	@Override
	public final Node decode(Buffer packetBytes) {

		// Init the main result node.
		Node resultNode = new Node(null, null);
		// Offsets count from the start of the buffer's bytes; for example, the suspend policy is
		// at 0, the event count at 1..4, the first event kind at 5, its request id at 6..9, and
		// its kind-specific data starts at 10.
		int byteIndex = 0;

		Node l = null;

		// Read suspendpolicy byte.
		byte[] bs = packetBytes.getBytes();
		// The policy stays a raw byte in the tree, and ExecutableSymbolLookup supplies its display
		// name.
		byte suspendPolicy = bs[byteIndex++];
		l = new Node(new Label("SuspendPolicy:"), new NodeValue(new Byte(
				suspendPolicy), ExecutableSymbolLookup.suspendPolicyName(suspendPolicy)));
		resultNode.addChild(l);

		// Read number of events to be read.
		int numEvents = (int) readNumber(packetBytes, byteIndex, 4);
		// The count is four bytes cast to int; with zero events the loop is skipped and the tree
		// holds only the policy and count nodes.
		byteIndex += 4;
		// Each event node is added under this node rather than under the root, so the count node's
		// children are the events in wire order.
		Node eventsNode = new Node(new Label("NumEvents:"), new NodeValue(
				new Integer(numEvents)));
		resultNode.addChild(eventsNode);
		ObjectId objectId;
		Location location;
		TaggedValue taggedValue;

		// Loop over the events, extracting the relevant info.
		for (int i = 0; i < numEvents; i++) {

			// Get the event id.
			int eventId = packetBytes.getBytes()[byteIndex++];
			// The kind byte is sign-extended into eventId, so a byte above 127 becomes negative
			// and matches no case below; for example, 0x5A gives 90 and selects the thread-only
			// branch.
			Node eventNode = new Node(new Label("EventKind:"), new NodeValue(
					new Byte((byte) eventId), EventRequest.eventKindName((byte) eventId)));
			eventsNode.addChild(eventNode);

			// Get the requestID.
			long requestId = readNumber(packetBytes, byteIndex, 4);
			// The four request-id bytes must still be consumed so the cursor reaches the
			// kind-specific data.
			byteIndex += 4;

			// Based on the event type, extract specifics.
			switch (eventId) {

			// Kinds 1, 2, 40 and 41 fall through to one branch because they share a layout: a
			// thread id of objectIdSize bytes followed by a location.
			case 1: // SINGLE_STEP

			case 2: // BREAKPOINT

			case 40: // METHOD ENTRY

			case 41: // METHOD_EXIT
				long threadId = readNumber(packetBytes, byteIndex, objectIdSize);
				byteIndex += objectIdSize;
				objectId = ObjectId.of(threadId);
				eventNode.addChild(new Node(new Label("ThreadID:", objectId),
						new NodeValue(new Long(threadId))));
				// Read the location
				location = readLocation(packetBytes, byteIndex);
				// The cursor moves by locationSize rather than by anything readLocation returns,
				// so that size must equal what a location occupies; with objectIdSize 8, a lone
				// event's thread id sits at 10..17 and its location starts at 18.
				byteIndex += locationSize;
				eventNode.addChild(location.toNode());
				break;

			// An exception event carries a thread id, the throw location, the exception as a
			// tagged value and a catch location, read in that order.
			case 4: // EXCEPTION

				// Read thread ID
				threadId = readNumber(packetBytes, byteIndex, objectIdSize);
				byteIndex += objectIdSize;
				objectId = ObjectId.of(threadId);
				eventNode.addChild(new Node(new Label("ThreadID:",
						objectId), new NodeValue(new Long(threadId))));

				location = readLocation(packetBytes, byteIndex);
				location.setLabel("LocationThrown:");
				byteIndex += locationSize;
				eventNode.addChild(location.toNode());

				// Exception object itself.
				taggedValue = readTagged(packetBytes, byteIndex);
				// Tagged values vary in width, so the cursor advances by the size the decoded
				// value reports rather than by a fixed field size.
				byteIndex += taggedValue.getSize();
				// The cast requires the tagged value to decode to a Long; any other value type
				// throws ClassCastException and ends the whole decode.
				Long thrownObjectId = (Long) taggedValue.getValue();
				ObjectId thrownObject = ObjectId.of(thrownObjectId);
				eventNode.addChild(new Node(new Label("ExceptionObjectID:",
						thrownObject), new NodeValue(taggedValue)));
				
				location = readLocation(packetBytes, byteIndex);
				location.setLabel("LocationCaught");
				byteIndex += locationSize;
				eventNode.addChild(location.toNode());
				break;

			// Kinds 6, 7 and 90 share a layout holding only a thread id after the request id.
			case 6: // THREAD START

			case 7: // THREAD END

			case 90: // VM START

				// Read thread ID
				threadId = readNumber(packetBytes, byteIndex, objectIdSize);
				byteIndex += objectIdSize;
				objectId = ObjectId.of(threadId);
				eventNode.addChild(new Node(new Label("ThreadID:", objectId),
						new NodeValue(new Long(threadId))));
				break;

			// A class prepare event is read as a thread id, a one-byte type tag, a reference type
			// id of referenceTypeIdSize bytes, a length-prefixed signature and a four-byte status.
			case 8: // CLASS_PREPARE

				// Read thread ID
				long loaderId = readNumber(packetBytes, byteIndex, objectIdSize);
				byteIndex += objectIdSize;
				ObjectId loaderIdObj = ObjectId.of(loaderId);
				eventNode.addChild(new Node(new Label("LoaderThreadID:",
						loaderIdObj), new NodeValue(new Long(loaderId))));

				// Read the refTypeTag
				byte refTypeTag = packetBytes.getBytes()[byteIndex++];
				eventNode.addChild(new Node(new Label("TypeTag:"),
						new NodeValue(new Byte(refTypeTag), JdwpNames
								.typeTag(refTypeTag))));

				// Read the refType ID
				long refTypeId = readNumber(packetBytes, byteIndex,
						referenceTypeIdSize);
				byteIndex += referenceTypeIdSize;
				ReferenceTypeId refTypeIdObject = ReferenceTypeId
						.of(refTypeId);
				eventNode.addChild(new Node(new Label("ReferenceID:",
						refTypeIdObject), new NodeValue(new Long(refTypeId))));

				// Ref type signature.
				int signatureLen = (int) readNumber(packetBytes, byteIndex, 4);
				byteIndex += 4;
				String signature = readString(packetBytes, byteIndex,
						signatureLen);
				// The length prefix counts bytes, so the cursor moves by signatureLen whatever
				// string readString builds from them.
				byteIndex += signatureLen;
				eventNode.addChild(new Node(new Label("RefTypeSignature:"),
						new NodeValue(signature)));

				// Read Status Register.
				int status = (int) readNumber(packetBytes, byteIndex, 4);
				byteIndex += 4;
				// JdwpNames.classStatus turns the status integer into the display name shown beside
				// the raw number.
				eventNode.addChild(new Node(new Label("Status:"), new NodeValue(
						new Integer(status), JdwpNames.classStatus(status))));

				break;

			// A class unload event carries only the four-byte length and the signature bytes.
			case 9: // CLASS_UNLOAD

				// Read ref type signature.
				signatureLen = (int) readNumber(packetBytes, byteIndex, 4);
				byteIndex += 4;
				signature = readString(packetBytes, byteIndex, signatureLen);
				byteIndex += signatureLen;
				eventNode.addChild(new Node(new Label("RefTypeSignature:"),
						new NodeValue(signature)));
				break;

			// A VM death event has no bytes after the request id, so the cursor is left where it
			// is.
			case 99: // VM_DEATH
				// No additional info is received.
				break;
			// A field access event is read as a thread id, a location, a type tag, a type id, a
			// field id and then the accessed object as a tagged value.
			case 20: // FIELD_ACCESS

				// Read thread ID
				threadId = readNumber(packetBytes, byteIndex, objectIdSize);
				byteIndex += objectIdSize;
				objectId = ObjectId.of(threadId);
				eventNode.addChild(new Node(new Label("AccessorThreadID:",
						objectId), new NodeValue(new Long(threadId))));

				location = readLocation(packetBytes, byteIndex);
				location.setLabel("AccessLocation:");
				byteIndex += locationSize;
				eventNode.addChild(location.toNode());

				// Read the refTypeTag
				refTypeTag = packetBytes.getBytes()[byteIndex++];
				eventNode.addChild(new Node(new Label("TypeTag:"),
						new NodeValue(new Byte(refTypeTag), JdwpNames
								.typeTag(refTypeTag))));

				// Read the refType ID
				refTypeId = readNumber(packetBytes, byteIndex,
						referenceTypeIdSize);
				byteIndex += referenceTypeIdSize;
				refTypeIdObject = ReferenceTypeId.of(refTypeId);
				eventNode.addChild(new Node(new Label("ReferenceID:",
						refTypeIdObject), new NodeValue(new Long(refTypeId))));

				// Read the FieldID.
				long fieldId = readNumber(packetBytes, byteIndex, fieldIdSize);
				byteIndex += fieldIdSize;
				// The field id is paired with the type id read just before it, so the FieldId
				// names the field within that declaring type.
				FieldId fieldIdObject = FieldId.of(refTypeId, fieldId);
				eventNode.addChild(new Node(new Label("AccessedFieldID:",
						fieldIdObject), new NodeValue(new Long(fieldId))));

				// Accessed Object itself
				taggedValue = readTagged(packetBytes, byteIndex);
				byteIndex += taggedValue.getSize();
				// As in the exception branch, this cast requires the tagged value to decode to a
				// Long.
				Long objId = (Long) taggedValue.getValue();
				objectId = ObjectId.of(objId);
				eventNode.addChild(new Node(
						new Label("AccessedObjectID:", objectId),
						new NodeValue(taggedValue)));
				break;
			// A field modification event has the same fields as a field access, followed by a
			// second tagged value holding the value written.
			case 21: // FIELD_MODIFICATION
				// Read thread ID
				threadId = readNumber(packetBytes, byteIndex, objectIdSize);
				byteIndex += objectIdSize;
				objectId = ObjectId.of(threadId);
				eventNode.addChild(new Node(new Label("AccessorThreadID:",
						objectId), new NodeValue(new Long(threadId))));

				location = readLocation(packetBytes, byteIndex);
				location.setLabel("AccessLocation:");
				byteIndex += locationSize;
				eventNode.addChild(location.toNode());

				// Read the refTypeTag
				refTypeTag = packetBytes.getBytes()[byteIndex++];
				eventNode.addChild(new Node(new Label("TypeTag:"),
						new NodeValue(new Byte(refTypeTag), JdwpNames
								.typeTag(refTypeTag))));

				// Read the refType ID
				refTypeId = readNumber(packetBytes, byteIndex,
						referenceTypeIdSize);
				byteIndex += referenceTypeIdSize;
				refTypeIdObject = ReferenceTypeId.of(refTypeId);
				eventNode.addChild(new Node(new Label("ReferenceID:",
						refTypeIdObject), new NodeValue(new Long(refTypeId))));

				// Read the FieldID.
				fieldId = readNumber(packetBytes, byteIndex, fieldIdSize);
				byteIndex += fieldIdSize;
				fieldIdObject = FieldId.of(refTypeId, fieldId);
				eventNode.addChild(new Node(new Label("AccessedFieldID:",
						fieldIdObject), new NodeValue(new Long(fieldId))));

				// Accessed Object itself
				taggedValue = readTagged(packetBytes, byteIndex);
				byteIndex += taggedValue.getSize();
				objId = (Long) taggedValue.getValue();
				objectId = ObjectId.of(objId);
				eventNode.addChild(new Node(
						new Label("AccessedObjectID:", objectId),
						new NodeValue(taggedValue)));

				// Set Value
				taggedValue = readTagged(packetBytes, byteIndex);
				// The written value starts where the object's tagged value ended, so both cursor
				// moves depend on the sizes the decoded values report.
				byteIndex += taggedValue.getSize();
				// The written value may be of any type, so it is shown as the tagged value alone.
				eventNode.addChild(new Node(new Label("ValueSet:"), new NodeValue(taggedValue)));
				break;
			// For an unknown kind, only the kind and an error node are recorded; no further bytes
			// of this event are read before the next loop pass.
			default:
				// If it wasn't one of the above, its unknown.
				eventNode.addChild(new Node(new Label("ERR: Unknown eventKind "
						+ eventId), null));
			}

		}

		// The root carries no label or value of its own; all the content is in its children.
		return resultNode;
	}

}
