/*
 * The type name of one annotation of a method.
 */
package com.zalvolin.debug.server.classinfo;

public final class AnnotationInfo {
    private final String name;

    public AnnotationInfo(String name) {
        this.name = name;
    }
}
