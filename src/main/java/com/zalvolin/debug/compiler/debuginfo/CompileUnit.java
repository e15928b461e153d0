package com.zalvolin.debug.compiler.debuginfo;

import org.robovm.compiler.llvm.Metadata;
import org.robovm.compiler.llvm.MetadataNode;

/**
 * Represents a compile unit (tag 17).
 * Header = language, file name, optimized, "", 0, "", debug;
 * followed by enum types, two empty nodes, retained types and two empty nodes.
 */
public final class CompileUnit extends Metadata {
    private int language;
    private String fileName;
    private boolean optimized;
    private boolean debug;
    private Metadata enumTypes;
    private Metadata retainedTypes;

    public CompileUnit() {
    }

    public CompileUnit(final int language,
            final String fileName,
            final boolean optimized,
            final boolean debug,
            final Metadata enumTypes,
            final Metadata retainedTypes) {
        this.language = language;
        this.fileName = fileName;
        this.optimized = optimized;
        this.debug = debug;
        this.enumTypes = enumTypes;
        this.retainedTypes = retainedTypes;
    }
    
    private int getLanguage() {
		return language;
	}

	private void setLanguage(int language) {
		this.language = language;
	}

	private String getFileName() {
		return fileName;
	}

	private void setFileName(String fileName) {
		this.fileName = fileName;
	}

	private boolean isOptimized() {
		return optimized;
	}

	private void setOptimized(boolean optimized) {
		this.optimized = optimized;
	}

	private boolean isDebug() {
		return debug;
	}

	private void setDebug(boolean debug) {
		this.debug = debug;
	}

	private Metadata getEnumTypes() {
		return enumTypes;
	}

	private void setEnumTypes(Metadata enumTypes) {
		this.enumTypes = enumTypes;
	}

	private Metadata getRetainedTypes() {
		return retainedTypes;
	}

	private void setRetainedTypes(Metadata retainedTypes) {
		this.retainedTypes = retainedTypes;
	}

	@Override
    public final String toString() {
        return new MetadataNode(
                new DebugNodeBuilder(17)
                    .appendUnsigned(language)
                    .appendString(fileName)
                    .appendBoolean(optimized)    
                    .appendString("")
                    .appendUnsigned(0)
                    .appendString("")
                    .appendBoolean(debug),
                enumTypes,
                new MetadataNode(),
                new MetadataNode(),
                retainedTypes,
                new MetadataNode(),
                new MetadataNode()
        ).toString();
    }    
}
