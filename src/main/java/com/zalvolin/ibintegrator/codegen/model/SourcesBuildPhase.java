/*
 * Keeps a sources build phase's files array of build file ids, adding or removing one id at a time
 * and storing a new array each time.
 */
package com.zalvolin.ibintegrator.codegen.model;

import java.util.List;

import com.dd.plist.NSDictionary;

/**
 * The build phase that compiles the sources ({@code PBXSourcesBuildPhase}), listing them in {@code files}.
 */
public final class SourcesBuildPhase extends Node {

    SourcesBuildPhase(Project project, String id, NSDictionary dict) {
        super(project, id, dict);
    }

    public void addBuildFile(BuildFile buildFile) {
        List<String> ids = Project.ids(dict.get("files"));
        // Adding an id already present changes nothing; unlike removal, this needs a non-null
        // build file.
        if (!ids.contains(buildFile.getId())) {
            ids.add(buildFile.getId());
            dict.put("files", Project.array(ids));
        }
    }

    public void removeBuildFile(BuildFile buildFile) {
        List<String> ids = Project.ids(dict.get("files"));
        // A null build file, or an id not in files, leaves the dictionary untouched.
        if (buildFile != null && ids.remove(buildFile.getId())) {
            dict.put("files", Project.array(ids));
        }
    }
}
