/*
 * Reads a thread object id of objectIdSize bytes at offset 0. It returns it as one node labelled
 * "ThreadObjectID:", pairing the raw value with the ObjectId from forId. No root node wraps it and
 * no further bytes are read.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ObjectId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

public final class ThreadSuspendCountDecoder extends Decoder {

    @Override
    public final Node decode(final Buffer buffer) {
        final long objectId = readNumber(buffer, 0, objectIdSize);
        final ObjectId objectRef = ObjectId.forId(objectId);
        return new Node(
                new Label("ThreadObjectID:", objectRef),
                new NodeValue(new Long(objectId)));
    }
}
