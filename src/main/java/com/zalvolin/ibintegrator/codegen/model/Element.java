/*
 * Treats a group's children array as a list of ids, resolving each id through the project and
 * writing every change back as a new array.
 */
package com.zalvolin.ibintegrator.codegen.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.dd.plist.NSDictionary;

/**
 * A group ({@code PBXGroup}) holding other nodes in its {@code children}.
 */
public class Element extends Node {

    Element(Project project, String id, NSDictionary dict) {
        super(project, id, dict);
    }

    /**
     * A snapshot of the children: it can be iterated while the group is edited.
     */
    public final List<Node> getChildren() {
        // Ids with no object in the project are skipped, so the list can be shorter than children.
        List<Node> children = new ArrayList<>();
        for (String childId : childIds()) {
            Node child = project.getObject(childId);
            if (child != null) {
                children.add(child);
            }
        }
        return children;
    }

    public final void addChild(Node child) {
        List<String> ids = childIds();
        // The check keeps a child from being listed twice.
        if (!ids.contains(child.getId())) {
            ids.add(child.getId());
            setChildIds(ids);
        }
    }

    public final void removeChild(Node child) {
        List<String> ids = childIds();
        if (ids.remove(child.getId())) {
            setChildIds(ids);
        }
    }

    public final void sortChildren(Comparator comparator) {
        // Only resolved children are written back, so missing ids drop out: [A, X, B] with X
        // missing becomes A and B in comparator order.
        List<Node> children = getChildren();
        children.sort(comparator);
        List<String> ids = new ArrayList<>();
        for (Node child : children) {
            ids.add(child.getId());
        }
        setChildIds(ids);
    }

    /**
     * A fresh list, empty when children is absent or not an array; edits reach the dictionary only
     * through setChildIds.
     */
    final List<String> childIds() {
        return Project.ids(dict.get("children"));
    }

    private void setChildIds(List<String> ids) {
        dict.put("children", Project.array(ids));
    }
}
