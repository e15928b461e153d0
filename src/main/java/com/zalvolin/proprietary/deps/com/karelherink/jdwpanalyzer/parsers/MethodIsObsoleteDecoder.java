/*
 * Decodes a type id followed by a method id into a root node with one labelled child for each. A
 * single cursor from offset zero moves by Decoder's referenceTypeIdSize and methodIdSize, so those
 * widths must match the sender's or the method id is read from the wrong bytes.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.MethodId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ReferenceTypeId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

public final class MethodIsObsoleteDecoder extends Decoder {

	@Override
	public final Node decode(Buffer packetBytes) {
		
		// Init the main result node.
		Node resultNode = new Node(null, null);
		int byteIndex = 0;

		// Read the refType ID
		long refTypeId = readNumber(packetBytes, byteIndex, referenceTypeIdSize);
		// The method id is read from exactly referenceTypeIdSize bytes into the buffer; for
		// example, from offset 8 when type ids are 8 bytes wide.
		byteIndex += referenceTypeIdSize;
		ReferenceTypeId refTypeIdObject = ReferenceTypeId.of(refTypeId);
		resultNode.addChild(new Node(new Label("RefTypeID:", refTypeIdObject), new NodeValue(
				new Long(refTypeId))));

		// Read the methodID
		long methodId = readNumber(packetBytes, byteIndex, methodIdSize);
		byteIndex += methodIdSize;
		// The method id is scoped by its type id, so MethodId combines both numbers.
		MethodId methodIdObject = MethodId.of(refTypeId, methodId);
		resultNode.addChild(new Node(new Label("MethodID:", methodIdObject), new NodeValue(
				new Long(methodId))));

		return resultNode;
	}

}
