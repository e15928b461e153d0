/*
 * Resolves the root PBXProject object's mainGroup id to its group node.
 */
package com.zalvolin.ibintegrator.codegen.model;

import com.dd.plist.NSDictionary;

/**
 * The project's root object ({@code PBXProject}).
 */
public final class ProjectObject extends Node {

    ProjectObject(Project project, String id, NSDictionary dict) {
        super(project, id, dict);
    }

    /**
     * Returns null when mainGroup is missing or unresolved; an object of another kind fails the
     * cast.
     */
    public Element getMainGroup() {
        return (Element) project.getObject(getString("mainGroup"));
    }
}
