/*
 * Describes a primitive type by name, size, alignment and encoding, all fixed at construction, and
 * serialises it through DebugNodeBuilder into a metadata node with two null references after the
 * header.
 */
package com.zalvolin.debug.compiler.debuginfo;

import org.robovm.compiler.llvm.Metadata;
import org.robovm.compiler.llvm.MetadataNode;

/**
 Represents a primitive type (tag 36).
 Header = name, 0, size, alignment, 0, 0, encoding.
 */
public final class BasicType extends Metadata {
    private final String name;
    private final long size;
    private final long alignment;
    private final int encoding;

    public BasicType(final String name, final long size, final long alignment, final int encoding) {
        this.name = name;
        this.size = size;
        this.alignment = alignment;
        this.encoding = encoding;
    }

    @Override
    public final String toString() {
        // Size and alignment go through appendLong, so a negative long is written without a minus
        // sign; the encoding is masked to 32 unsigned bits, and a null name is written as the text
        // "null".
        return new MetadataNode(
                new DebugNodeBuilder(36)
                   .appendString(name)
                   .appendUnsigned(0)
                   .appendLong(size)
                   .appendLong(alignment)
                   .appendLong(0)
                   .appendUnsigned(0)
                   .appendUnsigned(encoding),
                null,
                null
        ).toString();
    }    
}
