/*
 * Wraps one file metadata reference in a node whose header holds only the tag, rendered as
 * !"0x29", followed by that reference.
 */
package com.zalvolin.debug.compiler.debuginfo;

import org.robovm.compiler.llvm.Metadata;
import org.robovm.compiler.llvm.MetadataNode;

/**
 * Represents a file (tag 41), wrapping the given file metadata.
 */
public final class FileType extends Metadata {
    private Metadata file;

    /**
     * With this constructor the single reference stays null.
     */
    public FileType() {
    }

    public FileType(final Metadata file) {
        this.file = file;
    }

    private Metadata getFile() {
		return file;
	}

	private void setFile(Metadata file) {
		this.file = file;
	}

	@Override
    public final String toString() {
        return new MetadataNode(
                new DebugNodeBuilder(41),
                file
        ).toString();
    }
}
