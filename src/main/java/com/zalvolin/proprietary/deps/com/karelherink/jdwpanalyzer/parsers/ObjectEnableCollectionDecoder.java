/*
 * Reads one object id from offset 0 using objectIdSize bytes. It returns it directly as a node
 * labelled "ObjectID:", carrying the raw number and the ObjectId looked up for it. No parent node
 * is built.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ObjectId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

public final class ObjectEnableCollectionDecoder extends Decoder {

    @Override
    public final Node decode(final Buffer buffer) {
        final long objectId = readNumber(buffer, 0, objectIdSize);
        final ObjectId objectRef = ObjectId.forId(objectId);
        return new Node(
                new Label("ObjectID:", objectRef),
                new NodeValue(new Long(objectId)));
    }

}
