// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

/** A local %name of a function. */
public class Variable {
    private final String name;
    private final Type type;

    public Variable(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public VariableRef ref() {
        return new VariableRef(name, type);
    }

    @Override
    public String toString() {
        return "%" + FunctionRef.quote(name);
    }
}
