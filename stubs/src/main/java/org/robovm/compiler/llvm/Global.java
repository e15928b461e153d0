// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

public class Global {
    private final String name;
    private final Type type;

    public Global(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String toString() {
        return "@" + FunctionRef.quote(name) + " = global " + type + " null";
    }
}
