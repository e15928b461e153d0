/*
 * Debug metadata for a pointer type, rendered as text on each toString call. Name, size and
 * alignment are final and set once by the constructor, so every rendering of one instance gives
 * the same text.
 */
package com.zalvolin.debug.compiler.debuginfo;

import org.robovm.compiler.llvm.Metadata;
import org.robovm.compiler.llvm.MetadataNode;

/**
 Represents a C style pointer (tag 15).
 Header = name, 0, size, alignment, 0, 0; followed by four empty references.
 */
public final class DebugPointerType extends Metadata {
    private final String name;
    private final long size;
    private final long alignment;

    public DebugPointerType(final String name, final long size, final long alignment) {
        this.name = name;
        this.size = size;
        this.alignment = alignment;
    }

    @Override
    public final String toString() {
        // Only the header varies between instances; size and alignment go in through appendLong as
        // given, and the four null arguments are passed as they stand.
        return new MetadataNode(
                new DebugNodeBuilder(15)
                   .appendString(name)
                   .appendUnsigned(0)
                   .appendLong(size)
                   .appendLong(alignment)
                   .appendLong(0)
                   .appendUnsigned(0), 
                null,
                null,
                null,
                null
        ).toString();
    }    
}
