// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

public class NullConstant extends Value {
    private final Type type;

    public NullConstant(Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type + " null";
    }
}
