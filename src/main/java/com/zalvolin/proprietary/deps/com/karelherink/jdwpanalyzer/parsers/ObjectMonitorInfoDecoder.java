/*
 * Decodes just the leading objectIdSize bytes of the buffer as an object id. It returns a lone
 * node labelled "ObjectID:", paired with the ObjectId that forId yields for that value. The rest
 * of the buffer is ignored.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ObjectId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

public final class ObjectMonitorInfoDecoder extends Decoder {

    @Override
    public final Node decode(final Buffer buffer) {
        final long objectId = readNumber(buffer, 0, objectIdSize);
        final ObjectId objectRef = ObjectId.forId(objectId);
        return new Node(
                new Label("ObjectID:", objectRef),
                new NodeValue(new Long(objectId)));
    }
}
