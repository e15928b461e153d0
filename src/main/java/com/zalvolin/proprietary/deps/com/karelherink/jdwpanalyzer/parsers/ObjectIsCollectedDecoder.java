/*
 * Turns the first objectIdSize bytes of the buffer into one node labelled "ObjectID:". The node
 * holds the raw id and the ObjectId that forId returns for it. Nothing after the id is read.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ObjectId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

public final class ObjectIsCollectedDecoder extends Decoder {

    @Override
    public final Node decode(final Buffer buffer) {
        final long objectId = readNumber(buffer, 0, objectIdSize);
        final ObjectId objId = ObjectId.forId(objectId);
        return new Node(
                new Label("ObjectID:", objId),
                new NodeValue(new Long(objectId)));
    }

}
