/*
 * Decodes an object id followed by a list of field ids into a tree. The object id uses
 * objectIdSize bytes, the count that follows takes 4 bytes, and then there are count field ids of
 * fieldIdSize bytes each. The field ids hang under the count node, not under the root.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ObjectId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;

public final class ObjectFieldsDecoder extends Decoder {

    @Override
    public final Node decode(final Buffer buffer) {
        final Node fieldsNode = new Node(null, null);
        int offset = 0;
        // object id
        final long objectId = readNumber(buffer, offset, objectIdSize);
        offset += objectIdSize;
        final ObjectId oid = ObjectId.forId(objectId);
        fieldsNode.addChild(new Node(
                new Label("ObjTypeId:", oid),
                new NodeValue(new Long(objectId))));
        // For example, with 8-byte object and field ids and a count of 2, the count sits at bytes
        // 8 to 11 and the fields at bytes 12 to 19 and 20 to 27.
        final int numberOfFields = (int) readNumber(buffer, offset, 4);
        offset += 4;
        final Node fields = new Node(
                new Label("NumFields:"),
                new NodeValue(new Integer(numberOfFields)));
        fieldsNode.addChild(fields);
        // A count of zero, or a negative one after the int cast, adds no children, so the
        // NumFields node stays empty.
        for (int n = 0; n < numberOfFields; n++) {
            final long fieldId = readNumber(buffer, offset, fieldIdSize);
            offset += fieldIdSize;
            fields.addChild(new Node(
                    new Label("FieldID:"),
                    new NodeValue(new Long(fieldId))));
        }
        return fieldsNode;
    }
}
