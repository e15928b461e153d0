// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

public class Ret extends Instruction {
    private final Value value;

    public Ret(Value value) {
        this.value = value;
    }

    @Override
    protected String text() {
        return value == null ? "ret void" : "ret " + value;
    }
}
