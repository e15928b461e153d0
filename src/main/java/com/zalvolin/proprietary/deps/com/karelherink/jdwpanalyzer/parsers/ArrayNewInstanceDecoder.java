/*
 * Decodes a reference type id and a 4-byte array length from the start of a buffer into a node
 * tree.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ReferenceTypeId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

final public class ArrayNewInstanceDecoder extends Decoder {
	public ArrayNewInstanceDecoder() {
	}

	@Override
	public final Node decode(Buffer buffer) {
		ReferenceTypeId refTypeId;
		long refType;
		int offset = 0;
		refType = readValue(buffer, offset, referenceTypeIdSize);
		offset += referenceTypeIdSize;
		refTypeId = ReferenceTypeId.of(refType);
		// Unlike the other decoders here, the type id node is itself the returned root, with the
		// length as its only child.
		Node node = new Node(new Label("RefTypeID:", refTypeId), new NodeValue(new Long(refType)));
		// The length starts right after the type id, so it fills bytes 8 to 11 when
		// referenceTypeIdSize is 8.
		int refLength = (int) readValue(buffer, offset, 4);
		node.addChild(new Node(new Label("ArrayLenght:"), new NodeValue(new Integer(refLength))));
		return node;
	}
}
