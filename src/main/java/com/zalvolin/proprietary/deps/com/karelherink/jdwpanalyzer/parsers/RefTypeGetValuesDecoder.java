/*
 * Decodes a reference type id, then a 4-byte field count, then that many field ids. The result is
 * a root whose first child is the type id and whose second child, "NumFields:", holds one
 * "FieldID:" node for each field. One running offset serves every read, so referenceTypeIdSize and
 * fieldIdSize must match the sender's widths.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.FieldId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ReferenceTypeId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

final public class RefTypeGetValuesDecoder extends Decoder {
	public RefTypeGetValuesDecoder() {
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
		long count = readValue(buffer, offset, 4);
		offset += 4;
		int i;
		// With 8-byte ids and a count of 2, the field ids are read at offsets 12 and 20; a count
		// of zero leaves "NumFields:" with no children.
		int fieldCount = (int) count;
		Node fieldNodeCount = new Node(new Label("NumFields:"), new NodeValue(new Integer(fieldCount)));
		node.addChild(fieldNodeCount);
		for (i = 0; i < fieldCount; i++) {
			FieldId fieldId;
			long field;
			field = readValue(buffer, offset, fieldIdSize);
			offset += fieldIdSize;
			// Each field id is paired with the type id read first.
			fieldId = FieldId.of(refType, field);
			Node fieldNode = new Node(new Label("FieldID:", fieldId), new NodeValue(new Long(field)));
			fieldNodeCount.addChild(fieldNode);
		}
		return node;
	}
}
