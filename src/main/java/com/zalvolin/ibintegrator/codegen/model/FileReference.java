package com.zalvolin.ibintegrator.codegen.model;

import com.dd.plist.NSDictionary;

/**
 * A reference to a file ({@code PBXFileReference}).
 */
public final class FileReference extends Node {

    FileReference(Project project, String id, NSDictionary dict) {
        super(project, id, dict);
    }
}
