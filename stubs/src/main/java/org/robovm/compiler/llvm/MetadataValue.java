// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

/** A value passed as a metadata argument: metadata T %x */
public class MetadataValue extends Value {
    private final Value value;

    public MetadataValue(Value value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "metadata " + value;
    }
}
