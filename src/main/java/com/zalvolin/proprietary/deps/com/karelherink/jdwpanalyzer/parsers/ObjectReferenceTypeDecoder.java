/*
 * Reads one object id of objectIdSize bytes from offset 0 and returns it as a single node. The
 * node is labelled "ObjectID:", linked to the ObjectId looked up for that number, and carries the
 * raw value.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ObjectId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

public final class ObjectReferenceTypeDecoder extends Decoder {

    @Override
    public final Node decode(final Buffer buffer) {
        final long objectId = readNumber(buffer, 0, objectIdSize);
        final ObjectId objId = ObjectId.forId(objectId);
        // There is no wrapping root here, so callers get the id node itself rather than a parent
        // holding it.
        return new Node(
                new Label("ObjectID:", objId),
                new NodeValue(new Long(objectId)));
    }
}
