/*
 * Decodes a buffer laid out as a reference type id, a thread object id, a method id, a 4-byte
 * argument count, that many tagged values and a 4-byte options word. Each part is read at one
 * running offset from zero. Each id width held in Decoder must therefore match the sender's, or
 * every later read lands in the wrong place.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.MethodId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ObjectId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ReferenceTypeId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.TaggedValue;

final public class StaticInvokeMethodDecoder extends Decoder {
	public StaticInvokeMethodDecoder() {
	}

	@Override
	public final Node decode(Buffer buffer) {
		Node node = new Node(null, null);
		int offset = 0;

		long refType;
		ReferenceTypeId refTypeId;
		refType = readValue(buffer, offset, referenceTypeIdSize);
		offset += referenceTypeIdSize;
		refTypeId = ReferenceTypeId.of(refType);
		node.addChild(new Node(new Label("RefTypeID:", refTypeId), new NodeValue(new Long(refType))));

		long thread;
		ObjectId threadId;
		thread = readValue(buffer, offset, objectIdSize);
		offset += objectIdSize;
		threadId = ObjectId.of(thread);
		node.addChild(new Node(new Label("ThreadID:", threadId), new NodeValue(new Long(thread))));

		long method;
		MethodId methodId;
		method = readValue(buffer, offset, methodIdSize);
		offset += methodIdSize;
		// The method id is paired with the type id read first, so it is named within that type.
		methodId = MethodId.of(refType, method);
		node.addChild(new Node(new Label("MethodID:", methodId), new NodeValue(new Long(method))));

		// With 8-byte ids the count sits at offset 24 and the first argument starts at 28.
		long count = readValue(buffer, offset, 4);
		offset += 4;
		int i;
		int valueCount = (int) count;
		Node valuesNode = new Node(new Label("NumArgs:"), new NodeValue(new Integer(valueCount)));
		node.addChild(valuesNode);
		for (i = 0; i < valueCount; i++) {
			TaggedValue tagValue;
			tagValue = readTaggedValue(buffer, offset);
			// Tagged values differ in length, so the offset moves by each value's own size rather
			// than by a fixed width.
			offset += tagValue.size();
			valuesNode.addChild(new Node(new Label("ArgValue:"), new NodeValue(tagValue)));
		}

		long options;
		// The options word follows the last argument; with a count of zero it is read straight
		// after the count.
		options = readValue(buffer, offset, 4);
		node.addChild(new Node(new Label("Options:"), new NodeValue(new Integer((int) options), describeOptions((int) options))));
		return node;
	}
}
