/*
 * Reads a number of this.size bytes from offset 0 of the buffer and returns it as one node
 * labelled "ThreadObjectID:".
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ObjectId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

/**
* Decodes a thread object ID.
* 
*/
public final class ThreadSuspendDecoder extends com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Node decode(Buffer buffer) {
		
		// should read as object id
		long value = readValue(buffer, 0, this.size);
		ObjectId oid = ObjectId.valueOf(value);
		
		// The same number appears twice in the node: as the ObjectId carried by the label and as a
		// boxed Long in the NodeValue.
		return new Node(new Label("ThreadObjectID:", oid), new NodeValue(new Long(value)));		
	}

}
