// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler;

import org.robovm.compiler.llvm.PointerType;
import org.robovm.compiler.llvm.Type;

import soot.SootMethod;

public final class Types {
    public static final Type ENV_PTR = new PointerType(Type.named("Env"));
    public static final Type OBJECT_PTR = new PointerType(Type.named("Object"));

    private Types() {
    }

    public static String getDescriptor(soot.Type t) {
        return t.getDescriptor();
    }

    public static String getDescriptor(SootMethod m) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < m.getParameterCount(); i++) {
            sb.append(getDescriptor(m.getParameterType(i)));
        }
        return sb.append(")").append(getDescriptor(m.getReturnType())).toString();
    }
}
