// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

public class FunctionRef extends Value {
    private final String name;
    private final FunctionType type;

    public FunctionRef(String name, FunctionType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public FunctionType getType() {
        return type;
    }

    @Override
    public String toString() {
        return type + "* @" + quote(name);
    }

    static String quote(String name) {
        return name.matches("[-a-zA-Z$._][-a-zA-Z$._0-9]*") ? name : "\"" + name + "\"";
    }
}
