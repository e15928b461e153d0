// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

public class IntegerConstant extends Value {
    private final int value;

    public IntegerConstant(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "i32 " + value;
    }
}
