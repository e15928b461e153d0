/*
 * Reads one string object id from the first objectIdSize bytes. It returns the id as a single node
 * labelled "StrObjectID:" with the raw value and the ObjectId built from it.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ObjectId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

final public class StringValueDecoder extends Decoder {
	public StringValueDecoder() {
	}

	@Override
	public final Node decode(Buffer buffer) {
		long stringObject;
		ObjectId stringObjectId;
		// objectIdSize is reached through the class name, so it is a static field shared with
		// every other Decoder subclass; changing it changes their widths too.
		stringObject = readValue(buffer, 0, StringValueDecoder.objectIdSize);
		stringObjectId = ObjectId.of(stringObject);
		Node node = new Node(new Label("StrObjectID:", stringObjectId), new NodeValue(new Long(stringObject)));
		return node;
	}
}
