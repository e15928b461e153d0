package com.zalvolin.debug.compiler.debuginfo;

import org.robovm.compiler.llvm.Metadata;
import org.robovm.compiler.llvm.MetadataNode;

/**
 * Represents a compile unit (tag 17).
 * Header = language, producer, optimized, "", 0, "", debug;
 * followed by the file, two empty nodes, retained types and two empty nodes.
 */
public final class CompileUnit extends Metadata {
    private int language;
    private String producer;
    private boolean optimized;
    private boolean debug;
    private Metadata file;
    private Metadata retainedTypes;

    public CompileUnit() {
    }

    public CompileUnit(final int language,
            final String producer,
            final boolean optimized,
            final boolean debug,
            final Metadata file,
            final Metadata retainedTypes) {
        this.language = language;
        this.producer = producer;
        this.optimized = optimized;
        this.debug = debug;
        this.file = file;
        this.retainedTypes = retainedTypes;
    }
    
    private int getLanguage() {
		return language;
	}

	private void setLanguage(int language) {
		this.language = language;
	}

	private String getProducer() {
		return producer;
	}

	private void setProducer(String producer) {
		this.producer = producer;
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

	private Metadata getFile() {
		return file;
	}

	private void setFile(Metadata file) {
		this.file = file;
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
                    .appendString(producer)
                    .appendBoolean(optimized)    
                    .appendString("")
                    .appendUnsigned(0)
                    .appendString("")
                    .appendBoolean(debug),
                file,
                new MetadataNode(),
                new MetadataNode(),
                retainedTypes,
                new MetadataNode(),
                new MetadataNode()
        ).toString();
    }    
}
