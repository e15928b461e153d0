// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

/** An instruction attachment: !dbg node. */
public class DebugMetadata extends Metadata {
    private final MetadataNode node;

    public DebugMetadata(MetadataNode node) {
        this.node = node;
    }

    @Override
    public String toString() {
        return "!dbg " + node;
    }
}
