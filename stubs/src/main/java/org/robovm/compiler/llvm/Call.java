// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

import java.util.ArrayList;
import java.util.List;

public class Call extends Instruction {
    private final FunctionRef function;
    private final Value[] args;

    public Call(FunctionRef function, Value... args) {
        this.function = function;
        this.args = args;
    }

    @Override
    protected String text() {
        List<String> l = new ArrayList<>();
        for (Value a : args) {
            l.add(a instanceof Metadata ? "metadata " + a : a.toString());
        }
        return "call " + function.getType().getReturnType() + " @" + FunctionRef.quote(function.getName())
                + "(" + String.join(", ", l) + ")";
    }
}
