package com.zalvolin.ibintegrator.codegen.model;

import com.dd.plist.NSDictionary;

/**
 * A group of the localized variants of one file ({@code PBXVariantGroup}).
 */
public final class VariantGroup extends Element {

    VariantGroup(Project project, String id, NSDictionary dict) {
        super(project, id, dict);
    }
}
