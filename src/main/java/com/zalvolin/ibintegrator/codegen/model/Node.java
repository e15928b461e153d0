package com.zalvolin.ibintegrator.codegen.model;

import java.io.File;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

/**
 * One entry of a project's {@code objects}: reads and writes go through to the live dictionary.
 */
public class Node {
    final Project project;
    final String id;
    final NSDictionary dict;

    Node(Project project, String id, NSDictionary dict) {
        this.project = project;
        this.id = id;
        this.dict = dict;
    }

    public final String getId() {
        return id;
    }

    /**
     * The group whose {@code children} holds this node, or {@code null}.
     */
    public final Element getParent() {
        for (Node node : project.getObjects()) {
            if (node instanceof Element && ((Element) node).childIds().contains(id)) {
                return (Element) node;
            }
        }
        return null;
    }

    public final String getString(String key) {
        NSObject value = dict.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Sets {@code key} to {@code value}; a {@code null} value removes the key.
     */
    public final void setString(String key, String value) {
        if (value == null) {
            dict.remove(key);
        } else {
            dict.put(key, value);
        }
    }

    /**
     * The absolute path of this node from its {@code sourceTree} and {@code path} and those of its groups,
     * or {@code null} for the root group.
     */
    public final String getFullPath() {
        String path = getString("path");
        if ("<absolute>".equals(getString("sourceTree"))) {
            return path;
        }
        Element parent = getParent();
        String parentPath = parent == null ? null : parent.getFullPath();
        if (parentPath == null || path == null) {
            return parentPath == null ? path : parentPath;
        }
        return new File(parentPath, path).getPath();
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof Node && ((Node) obj).id.equals(id);
    }

    @Override
    public final int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return getString("isa") + " " + id;
    }
}
