/*
 * Decodes a buffer that starts with a reference type id followed by a method id into a node tree
 * with one child for each id. Both reads share a cursor that starts at zero and is advanced by the
 * referenceTypeIdSize and methodIdSize held in Decoder, so those widths must match the sender's
 * before decode runs.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.MethodId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ReferenceTypeId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

public final class MethodVariableTableDecoder extends Decoder {

	@Override
	public final Node decode(Buffer packetBytes) {

		// Init the main result node.
		Node resultNode = new Node(null, null);
		int byteIndex = 0;

		// Read the refType ID
		long refTypeId = readNumber(packetBytes, byteIndex, referenceTypeIdSize);
		// The method id begins right after the type id; with an 8-byte type id it is read from
		// offset 8.
		byteIndex += referenceTypeIdSize;
		ReferenceTypeId refTypeIdObject = ReferenceTypeId.of(refTypeId);
		resultNode.addChild(new Node(new Label("RefTypeID:", refTypeIdObject), new NodeValue(
				new Long(refTypeId))));

		// Read the methodID
		long methodId = readNumber(packetBytes, byteIndex, methodIdSize);
		byteIndex += methodIdSize;
		// Pairing the method id with its type id lets MethodId name the method within that type.
		MethodId methodIdObject = MethodId.of(refTypeId, methodId);
		resultNode.addChild(new Node(new Label("MethodID:", methodIdObject), new NodeValue(
				new Long(methodId))));

		return resultNode;
	}

}
