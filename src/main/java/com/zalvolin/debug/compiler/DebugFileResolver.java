/*
 * Subclasses map a compiled class and build configuration to a debug file, and share one helper
 * that finds the class's source file name from its Soot source-file tag.
 */
package com.zalvolin.debug.compiler;

import java.io.File;

import org.robovm.compiler.clazz.Clazz;
import org.robovm.compiler.config.Config;

import soot.SootClass;
import soot.tagkit.SourceFileTag;

/**
 * Base class for resolving debug files.
 */
public abstract class DebugFileResolver {
    /**
     * Implementations decide from the configuration and the class which file holds the debug data.
     */
    public abstract File getDebugFile(Config config, Clazz clazz);

    /**
     * Returns the tag's file name when the tag exists; otherwise, with the fallback, the internal
     * name after the last slash plus ".java", so "com/foo/Bar" gives "Bar.java" and a name with no
     * slash is used whole; without the fallback it returns null.
     */
    protected static String getSourceFileName(final Clazz clazz, final boolean fallbackToClassName) {
        String sourceFile = null;
        SourceFileTag tag = (SourceFileTag) clazz.getSootClass().getTag("SourceFileTag");
        if (tag == null) {
            if (fallbackToClassName) {
                final String internalName = clazz.getInternalName();
                final int lastIndexOf = internalName.lastIndexOf('/');
                sourceFile = clazz.getInternalName().substring(lastIndexOf + 1) + ".java";
            }
        } else {
            sourceFile = tag.getSourceFile();
        }
        return sourceFile;
    }
}
