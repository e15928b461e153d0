// Stand-in for the JDWP analyzer library's tree node (not served): a labelled value with children, rendered as indented text.
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model;

import java.util.ArrayList;
import java.util.List;

public final class Node {
    private final Label label;
    private final NodeValue value;
    private final List<Node> children = new ArrayList<>();

    public Node(Label label, NodeValue value) {
        this.label = label;
        this.value = value;
    }

    public void addChild(Node child) {
        children.add(child);
    }

    public Label getLabel() {
        return label;
    }

    public NodeValue getValue() {
        return value;
    }

    public List<Node> getChildren() {
        return children;
    }

    /** One line per node, children indented under their parent; an unlabelled, valueless node shows only its children. */
    public String toText(String indent) {
        StringBuilder sb = new StringBuilder();
        String childIndent = indent;
        if (label != null || value != null) {
            sb.append(indent).append(label == null ? "" : label).append(value == null ? "" : " " + value).append('\n');
            childIndent = indent + "    ";
        }
        for (Node child : children) {
            sb.append(child.toText(childIndent));
        }
        return sb.toString();
    }
}
