// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

import java.util.Arrays;
import java.util.List;

public class SootMethod {
    private final String name;
    private final List<Type> parameterTypes;
    private final Type returnType;
    private final int modifiers;
    private SootClass declaringClass;
    private Body activeBody;

    public SootMethod(String name, List<Type> parameterTypes, Type returnType, int modifiers) {
        this.name = name;
        this.parameterTypes = parameterTypes;
        this.returnType = returnType;
        this.modifiers = modifiers;
    }

    public String getName() {
        return name;
    }

    public int getModifiers() {
        return modifiers;
    }

    public boolean isStatic() {
        return Modifier.isStatic(modifiers);
    }

    public boolean isNative() {
        return Modifier.isNative(modifiers);
    }

    public boolean isAbstract() {
        return Modifier.isAbstract(modifiers);
    }

    public SootClass getDeclaringClass() {
        return declaringClass;
    }

    void setDeclaringClass(SootClass declaringClass) {
        this.declaringClass = declaringClass;
    }

    public boolean hasActiveBody() {
        return activeBody != null;
    }

    public Body getActiveBody() {
        if (activeBody == null) {
            throw new RuntimeException("no active body present for method " + getSignature());
        }
        return activeBody;
    }

    public void setActiveBody(Body body) {
        this.activeBody = body;
    }

    public Type getReturnType() {
        return returnType;
    }

    public int getParameterCount() {
        return parameterTypes.size();
    }

    public Type getParameterType(int i) {
        return parameterTypes.get(i);
    }

    /** <pkg.Class: ret name(params)>, as soot writes it. */
    public String getSignature() {
        // This stub prints types as JVM descriptors joined by ", ", unlike Soot, which uses Java
        // names joined by ","; its bracket replace also turns an array descriptor "[I" into "(I".
        return "<" + (declaringClass == null ? "?" : declaringClass.getName()) + ": " + returnType + " " + name
                + Arrays.toString(parameterTypes.toArray()).replace("[", "(").replace("]", ")") + ">";
    }

    @Override
    public String toString() {
        return getSignature();
    }
}
