/*
 * Wraps one build configuration entry, reading and replacing its buildSettings dictionary inside
 * the project's object table.
 */
package com.zalvolin.ibintegrator.codegen.model;

import com.dd.plist.NSDictionary;

/**
 * A build configuration ({@code XCBuildConfiguration}) and its {@code buildSettings}.
 */
public final class BuildConfiguration extends Node {

    BuildConfiguration(Project project, String id, NSDictionary dict) {
        super(project, id, dict);
    }

    /**
     * When the key is absent, the new empty dictionary is not stored, so edits to it last only if
     * passed to setBuildSettings.
     */
    public NSDictionary getBuildSettings() {
        NSDictionary settings = (NSDictionary) dict.get("buildSettings");
        return settings == null ? new NSDictionary() : settings;
    }

    public void setBuildSettings(NSDictionary settings) {
        dict.put("buildSettings", settings);
    }
}
