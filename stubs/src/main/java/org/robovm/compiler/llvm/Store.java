// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

public class Store extends Instruction {
    private final Value value;
    private final Value pointer;

    public Store(Value value, Value pointer) {
        this.value = value;
        this.pointer = pointer;
    }

    @Override
    protected String text() {
        return "store " + value + ", " + pointer;
    }
}
