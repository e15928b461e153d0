/*
 * Gathers a compile unit's language, producer, flags, file and subprogram list, and toString turns
 * them into the node that references the file and the subprograms. Values can be supplied only
 * through the six-argument constructor, since the accessors are private.
 */
package com.zalvolin.debug.compiler.debuginfo;

import org.robovm.compiler.llvm.Metadata;
import org.robovm.compiler.llvm.MetadataNode;

/**
 * Represents a compile unit (tag 17).
 * Header = language, producer, optimized, "", 0, "", debug;
 * followed by the file, two empty nodes, the subprograms and two empty nodes.
 */
public final class CompileUnit extends Metadata {
    private int language;
    private String producer;
    private boolean optimized;
    private boolean debug;
    private Metadata file;
    private Metadata subprograms;

    /**
     * Leaves all fields at their defaults; toString then writes language 0, the text "null" as
     * producer, both flags as 0, and null file and subprogram references.
     */
    public CompileUnit() {
    }

    public CompileUnit(final int language,
            final String producer,
            final boolean optimized,
            final boolean debug,
            final Metadata file,
            final Metadata subprograms) {
        this.language = language;
        this.producer = producer;
        this.optimized = optimized;
        this.debug = debug;
        this.file = file;
        this.subprograms = subprograms;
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

	private Metadata getSubprograms() {
		return subprograms;
	}

	private void setSubprograms(Metadata subprograms) {
		this.subprograms = subprograms;
	}

	@Override
    public final String toString() {
        // Flags become the characters 1 or 0, so language 12, producer "p", not optimized and
        // debug gives the header !"0x11\0012\00p\000\00\000\00\001"; the empty placeholder nodes
        // are fresh instances on each call, and the subprograms must stay fourth among the seven
        // references.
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
                subprograms,
                new MetadataNode(),
                new MetadataNode()
        ).toString();
    }    
}
