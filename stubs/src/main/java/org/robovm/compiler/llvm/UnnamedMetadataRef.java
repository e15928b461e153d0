// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

/** !N */
public class UnnamedMetadataRef extends Metadata {
    private final int index;

    public UnnamedMetadataRef(int index) {
        this.index = index;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnnamedMetadataRef && ((UnnamedMetadataRef) o).index == index;
    }

    @Override
    public int hashCode() {
        return index;
    }

    @Override
    public String toString() {
        return "!" + index;
    }
}
