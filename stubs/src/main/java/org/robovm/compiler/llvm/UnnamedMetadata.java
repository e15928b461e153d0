// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

/** !N = value; numbered by the ModuleBuilder. */
public class UnnamedMetadata {
    private final int index;
    private Metadata value;

    public UnnamedMetadata(int index, Metadata value) {
        this.index = index;
        this.value = value;
    }

    public UnnamedMetadataRef ref() {
        return new UnnamedMetadataRef(index);
    }

    public void setValue(Metadata value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "!" + index + " = " + (value == null ? "!{}" : value.toString());
    }
}
