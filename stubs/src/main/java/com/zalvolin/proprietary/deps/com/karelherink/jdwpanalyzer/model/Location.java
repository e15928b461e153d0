// Stand-in for the JDWP analyzer library's code location (not served): type tag, class id, method id and code index.
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.MethodId;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.ReferenceTypeId;

public final class Location {
    private final byte typeTag;
    private final long classId;
    private final long methodId;
    private final long index;
    private String label = "Location:";

    Location(byte typeTag, long classId, long methodId, long index) {
        this.typeTag = typeTag;
        this.classId = classId;
        this.methodId = methodId;
        this.index = index;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Node toNode() {
        Node node = new Node(new Label(label), null);
        node.addChild(new Node(new Label("TypeTag:"), new NodeValue(typeTag)));
        node.addChild(new Node(new Label("ClassID:", ReferenceTypeId.of(classId)), new NodeValue(classId)));
        node.addChild(new Node(new Label("MethodID:", MethodId.of(classId, methodId)), new NodeValue(methodId)));
        node.addChild(new Node(new Label("Index:"), new NodeValue(index)));
        return node;
    }
}
