/*
 * Reads a reference type id and a 4-byte value count from the start of a buffer and returns them
 * as two children of an unlabelled root.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ReferenceTypeId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

final public class ClassSetValuesDecoder extends Decoder {
	public ClassSetValuesDecoder() {
	}

	@Override
	public final Node decode(Buffer buffer) {
		Node node = new Node(null, null);
		int offset = 0;
		ReferenceTypeId refTypeId;
		long refType;
		refType = readValue(buffer, offset, referenceTypeIdSize);
		offset += referenceTypeIdSize;
		refTypeId = ReferenceTypeId.of(refType);
		node.addChild(new Node(new Label("RefTypeID:", refTypeId), new NodeValue(new Long(refType))));
		// The count starts right after the type id, at byte 8 when type ids are 8 bytes wide.
		long count = readValue(buffer, offset, 4);
		int numValues = (int) count;
		// The count appears as the NumValues node, and the offset is not moved past it because
		// nothing after it is read.
		Node nodeValues = new Node(new Label("NumValues:"), new NodeValue(new Integer(numValues)));
		node.addChild(nodeValues);
		return node;
	}
}
