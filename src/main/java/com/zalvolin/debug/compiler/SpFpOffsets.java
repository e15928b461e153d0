/*
 * Immutable pair of int offsets, inner and outer, fixed by the constructor and only read back
 * through the two getters.
 */
package com.zalvolin.debug.compiler;

public final class SpFpOffsets {    
    private final int innerOffset;
    private final int outerOffset;
    
    public SpFpOffsets(final int innerOffset, final int outerOffset) {
        this.innerOffset = innerOffset;
        this.outerOffset = outerOffset;
    }
    
    public final int getInnerOffset() {
        return innerOffset;
    }
    
    public final int getOuterOffset() {
        return outerOffset;
    }
}
