/*
 * Reads a reference type id and then a method id from the start of the buffer and returns a root
 * node with a labelled child for each. The reads share one cursor from offset zero, advanced by
 * Decoder's referenceTypeIdSize and then methodIdSize, so those sizes must be set to the sender's
 * widths first.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.MethodId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ReferenceTypeId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

public final class MethodBytecodesDecoder extends Decoder {

	@Override
	public final Node decode(Buffer packetBytes) {
		
		// Init the main result node.
		Node resultNode = new Node(null, null);
		int byteIndex = 0;

		// Read the refType ID
		long refTypeId = readNumber(packetBytes, byteIndex, referenceTypeIdSize);
		// The cursor must move past the whole type id, or the method id would be read from the
		// wrong bytes; with a 4-byte type id, the method id starts at offset 4.
		byteIndex += referenceTypeIdSize;
		ReferenceTypeId refTypeIdObject = ReferenceTypeId.of(refTypeId);
		resultNode.addChild(new Node(new Label("RefTypeID:", refTypeIdObject), new NodeValue(
				new Long(refTypeId))));

		// Read the methodID
		long methodId = readNumber(packetBytes, byteIndex, methodIdSize);
		byteIndex += methodIdSize;
		// MethodId is built from both numbers, so the same method id under another type yields a
		// different MethodId.
		MethodId methodIdObject = MethodId.of(refTypeId, methodId);
		resultNode.addChild(new Node(new Label("MethodID:", methodIdObject), new NodeValue(
				new Long(methodId))));

		return resultNode;
	}
}
