/*
 * Reads a location from the start of a buffer and builds a small tree from it. First comes a
 * reference type id of referenceTypeIdSize bytes, then a method id of methodIdSize bytes straight
 * after it. Both sizes and readNumber come from Decoder. Each raw number becomes a labelled child
 * of an unlabelled root node, paired with the id object that ReferenceTypeId or MethodId returns
 * for it.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.MethodId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ReferenceTypeId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

public final class MethodLineTableDecoder extends Decoder {

    @Override
    public final Node decode(final Buffer buffer) {
        final Node locationNode = new Node(null, null);
        int offset = 0;
        // reference type id
        final long refType = readNumber(buffer, offset, referenceTypeIdSize);
        // Moving the offset here makes the method id start right after the type id; with an 8-byte
        // type id it is read from byte 8.
        offset += referenceTypeIdSize;
        final ReferenceTypeId refTypeId = ReferenceTypeId.forId(refType);
        locationNode.addChild(new Node(
                new Label("RefTypeID:", refTypeId),
                new NodeValue(new Long(refType))));
        // method id
        final long methodId = readNumber(buffer, offset, methodIdSize);
        offset += methodIdSize;
        // The lookup is keyed by the value in refType as well as the method id, so the same method
        // id under another type gives a different entry.
        final MethodId methodIdObject = MethodId.forId(refType, methodId);
        locationNode.addChild(new Node(
                new Label("MethodID:", methodIdObject),
                new NodeValue(new Long(methodId))));
        return locationNode;
    }
}
