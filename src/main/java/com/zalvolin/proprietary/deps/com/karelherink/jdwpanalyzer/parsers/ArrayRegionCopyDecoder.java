package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ObjectId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

/**
* Decodes an array object ID followed by a first index and a length.
* 
*/
public final class ArrayRegionCopyDecoder extends com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder {
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Node decode(Buffer buffer) {
		Node root = new Node(null, null);
		int posInBuffer = 0;
		long value;

		// should read as arrayid
		value = readValue(buffer, posInBuffer, this.size);
		posInBuffer += this.size;
		ObjectId oid = ObjectId.valueOf(value);
		root.addChild(new Node(new Label("ArrayObjectID:", oid), new NodeValue(new Long(value))));

		// should read as 4 byte int
		value = readValue(buffer, posInBuffer, 4);
		posInBuffer += 4;
		root.addChild(new Node(new Label("FirstIndex:"), new NodeValue(new Integer((int)value))));

		// should read as 4 byte int
		value = readValue(buffer, posInBuffer, 4);
		root.addChild(new Node(new Label("Length:"), new NodeValue(new Integer((int)value))));
		
		return root;
	}
}
