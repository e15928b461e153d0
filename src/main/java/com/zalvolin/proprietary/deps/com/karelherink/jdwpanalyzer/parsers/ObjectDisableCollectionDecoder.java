/*
 * Reads a single object id of objectIdSize bytes from the start of the buffer. It returns that id
 * as one node labelled "ObjectID:", holding the raw number and its ObjectId lookup. No other bytes
 * are consumed.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ObjectId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

public final class ObjectDisableCollectionDecoder extends Decoder {

    @Override
    public final Node decode(final Buffer buffer) {
        final long objectId = readNumber(buffer, 0, objectIdSize);
        final ObjectId objectRef = ObjectId.forId(objectId);
        return new Node(
                new Label("ObjectID:", objectRef),
                new NodeValue(new Long(objectId)));
    }

}
