/*
 * Wraps a metadata list of types in a function-type node whose header is an empty name followed by
 * zeros; the types reference is the only value that varies.
 */
package com.zalvolin.debug.compiler.debuginfo;

import org.robovm.compiler.llvm.Metadata;
import org.robovm.compiler.llvm.MetadataNode;

/**
Represents a subroutine (function or method) type, tag 21.
Header = "", 0, 0, 0, 0, 0, 0; the types are the fourth of seven references.
 */
public final class SubroutineType extends Metadata {
	private Metadata types;

    /**
     * With this constructor types stays null, so all seven references are null.
     */
    public SubroutineType() {
    }

    public SubroutineType(final Metadata types) {
        this.types = types;
    }

    private Metadata getTypes() {
		return types;
	}

	private void setTypes(Metadata types) {
		this.types = types;
	}

	@Override
    public final String toString() {
        // The header renders as !"0x15\00\000\000\000\000\000\000", where each appendLong(0) takes
        // the early zero branch of formatLong.
        return new MetadataNode(
                new DebugNodeBuilder(21)
                   .appendString("")
                   .appendUnsigned(0)
                   .appendLong(0)
                   .appendLong(0)
                   .appendLong(0)
                   .appendUnsigned(0)
                   .appendUnsigned(0),
                null,
                null,
                null,
                types,
                null,
                null,
                null
        ).toString();
    }
}
