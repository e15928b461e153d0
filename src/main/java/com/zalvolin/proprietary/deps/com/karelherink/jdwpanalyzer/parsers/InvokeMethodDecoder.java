/*
 * Decodes a method-invocation request into a tree under an unlabelled root. The fields are read in
 * this order: an object id, a thread object id, a class id of referenceTypeIdSize bytes, a method
 * id, a 4-byte argument count, that many tagged argument values, and finally a 4-byte options
 * word. Each step moves offset past what it read, so the fields must stay in this order. The
 * tagged values vary in length, so the options word can only be found after walking every
 * argument.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.MethodId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ObjectId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ReferenceTypeId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Label;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.NodeValue;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.TaggedValue;

public final class InvokeMethodDecoder extends Decoder {

    @Override
    public final Node decode(final Buffer buffer) {
        final Node invokeNode = new Node(null, null);
        int offset = 0;
        // object id
        final long objectId = readNumber(buffer, offset, objectIdSize);
        offset += objectIdSize;
        final ObjectId oid = ObjectId.forId(objectId);
        invokeNode.addChild(new Node(
                new Label("ObjectID:", oid),
                new NodeValue(new Long(objectId))));
        // thread object
        final long tid = readNumber(buffer, offset, objectIdSize);
        offset += objectIdSize;
        final ObjectId objId = ObjectId.forId(tid);
        invokeNode.addChild(new Node(
                new Label("ThreadID:", objId),
                new NodeValue(new Long(tid))));
        // class id
        final long classId = readNumber(buffer, offset, referenceTypeIdSize);
        offset += referenceTypeIdSize;
        final ReferenceTypeId classRef = ReferenceTypeId.forId(classId);
        invokeNode.addChild(new Node(
                new Label("ClassID:", classRef),
                new NodeValue(new Long(classId))));
        // method id
        final long mid = readNumber(buffer, offset, methodIdSize);
        offset += methodIdSize;
        // The method is looked up together with the class id read just above, not the first object
        // id.
        final MethodId methodRef = MethodId.forId(classId, mid);
        invokeNode.addChild(new Node(
                new Label("MethodID:", methodRef),
                new NodeValue(new Long(mid))));
        // numargs
        final int numArgs = (int) readNumber(buffer, offset, 4);
        offset += 4;
        final Node numArgsNode = new Node(
                new Label("NumArgs:"),
                new NodeValue(new Integer(numArgs)));
        invokeNode.addChild(numArgsNode);
        // Each argument's own length advances the offset. For example, if the single argument is 5
        // bytes long, options are read from byte 41. The arguments hang under the NumArgs node,
        // and a count of zero adds none.
        for (int n = 0; n < numArgs; n++) {
            final TaggedValue taggedValue = readTaggedValue(buffer, offset);
            offset += taggedValue.getLength();
            numArgsNode.addChild(new Node(
                    new Label("ArgValue:"),
                    new NodeValue(taggedValue)));
        }
        final int options = (int) readNumber(buffer, offset, 4);
        invokeNode.addChild(new Node(
                new Label("Options:"),
                new NodeValue(new Integer(options), describeOptions(options))));
        return invokeNode;
    }
}
