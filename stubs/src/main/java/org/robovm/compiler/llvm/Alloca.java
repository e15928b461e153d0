// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

public class Alloca extends Instruction {
    private final Variable result;
    private final Type type;

    public Alloca(Variable result, Type type) {
        this.result = result;
        this.type = type;
    }

    public Variable getResult() {
        return result;
    }

    public Type getType() {
        return type;
    }

    @Override
    protected String text() {
        return result + " = alloca " + type;
    }
}
