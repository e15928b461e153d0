/*
 * Turns the leading referenceTypeIdSize bytes into a reference type id. It returns a single node
 * labelled "RefTypeID:" holding both the raw number and the ReferenceTypeId built for it; later
 * bytes are left unread.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ReferenceTypeId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

final public class RefTypeSignatureDecoder extends Decoder {
	public RefTypeSignatureDecoder() {
	}

	@Override
	public final Node decode(Buffer buffer) {
		int offset = 0;
		ReferenceTypeId refTypeId;
		long refType;
		refType = readValue(buffer, offset, referenceTypeIdSize);
		offset += referenceTypeIdSize;
		refTypeId = ReferenceTypeId.of(refType);
		// There is no wrapping root, so callers get the id node directly instead of a parent
		// holding it.
		Node node = new Node(new Label("RefTypeID:", refTypeId), new NodeValue(new Long(refType)));
		return node;
	}
}
