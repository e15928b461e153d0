/*
 * Reads an object id of objectIdSize bytes, then a 4-byte count right after it. It returns both as
 * children of an unlabelled root node. No bytes past the count are read.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ObjectId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

public final class ObjectValuesDecoder extends Decoder {

    @Override
    public final Node decode(final Buffer buffer) {
        final Node classNode = new Node(null, null);
        int offset = 0;
        // object id
        final long objectId = readNumber(buffer, offset, objectIdSize);
        offset += objectIdSize;
        final ObjectId oid = ObjectId.forId(objectId);
        classNode.addChild(new Node(
                new Label("ObjTypeId:", oid),
                new NodeValue(new Long(objectId))));
        // only the count is decoded, not the values themselves
        final long numberOfValues = readNumber(buffer, offset, 4);
        final Node values = new Node(
                new Label("NumValues:"),
                new NodeValue(new Integer((int) numberOfValues)));
        classNode.addChild(values);
        return classNode;
    }
}
