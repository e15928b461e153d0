/*
 * Decodes a buffer holding a class id and then a method id into a node tree with one labelled
 * child for each. The two reads share a cursor from offset zero, moved by Decoder's
 * referenceTypeIdSize and methodIdSize, so those sizes must match the sender's widths before
 * decode is called.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.MethodId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ReferenceTypeId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

public final class MethodVariableTableWithGenericDecoder extends Decoder {

	@Override
	public final Node decode(Buffer packetBytes) {

		// Init the main result node.
		Node resultNode = new Node(null, null);
		int byteIndex = 0;

		// ClassID
		long refTypeId = readNumber(packetBytes, byteIndex, referenceTypeIdSize);
		// The cursor lands on the method id only if referenceTypeIdSize equals the width actually
		// sent; with 8-byte class ids the method id starts at offset 8.
		byteIndex += referenceTypeIdSize;
		ReferenceTypeId refTypeIdObject = ReferenceTypeId.of(refTypeId);
		resultNode.addChild(new Node(new Label("RefTypeID:", refTypeIdObject),
				new NodeValue(new Long(refTypeId))));

		// MethodID
		long methodId = readNumber(packetBytes, byteIndex, methodIdSize);
		byteIndex += methodIdSize;

		// The method id is combined with the class id read first, so MethodId names the method
		// within that class.
		MethodId methodIdObject = MethodId.of(refTypeId, methodId);

		resultNode.addChild(new Node(new Label("MethodID:", methodIdObject),
				new NodeValue(new Long(methodId))));

		return resultNode;
	}

}
