/*
 * Decodes two object ids back to back into children of an unlabelled root: a thread object first,
 * then an asynchronous exception object. Each id takes objectIdSize bytes, so with 8-byte ids the
 * exception id comes from bytes 8 to 15. Both are resolved through ObjectId.forId.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ObjectId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

public final class ThreadExceptionDecoder extends Decoder {

    @Override
    public final Node decode(final Buffer buffer) {
        final Node exceptionNode = new Node(null, null);
        int offset = 0;
        // thread object
        final long objectId = readNumber(buffer, offset, objectIdSize);
        // The lookup comes before the offset advance here, but it uses only the value already
        // read, so the order does not change the result.
        final ObjectId objRef = ObjectId.forId(objectId);
        offset += objectIdSize;
        exceptionNode.addChild(new Node(
                new Label("ThreadObjectID:", objRef),
                new NodeValue(new Long(objectId))));
        // exception object
        final long excId = readNumber(buffer, offset, objectIdSize);
        offset += objectIdSize;
        final ObjectId excRef = ObjectId.forId(excId);
        exceptionNode.addChild(new Node(
                new Label("AsyncExceptionObjectID:", excRef),
                new NodeValue(new Long(excId))));
        return exceptionNode;
    }

}
