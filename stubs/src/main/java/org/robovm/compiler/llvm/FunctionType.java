// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a function's return and parameter types, printed like "i32 (i8*, i32)".
 */
public class FunctionType extends Type {
    private final Type returnType;
    private final Type[] parameterTypes;

    public FunctionType(Type returnType, Type[] parameterTypes) {
        super(returnType + " " + paramsText(parameterTypes));
        this.returnType = returnType;
        this.parameterTypes = parameterTypes;
    }

    private static String paramsText(Type[] types) {
        List<String> l = new ArrayList<>();
        for (Type t : types) {
            l.add(t.toString());
        }
        return "(" + String.join(", ", l) + ")";
    }

    public Type getReturnType() {
        return returnType;
    }

    public Type[] getParameterTypes() {
        return parameterTypes;
    }
}
