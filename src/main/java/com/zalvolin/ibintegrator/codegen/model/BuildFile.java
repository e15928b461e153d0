package com.zalvolin.ibintegrator.codegen.model;

import com.dd.plist.NSDictionary;

/**
 * A file of a build phase ({@code PBXBuildFile}), pointing at its file reference by {@code fileRef}.
 */
public final class BuildFile extends Node {

    BuildFile(Project project, String id, NSDictionary dict) {
        super(project, id, dict);
    }

    /**
     * The referenced file, or {@code null} when it is gone.
     */
    public FileReference getFileRef() {
        String ref = getString("fileRef");
        Node node = ref == null ? null : project.getObject(ref);
        return node instanceof FileReference ? (FileReference) node : null;
    }
}
