// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

public class Type {
    public static final Type VOID = new Type("void");
    public static final Type I8 = new Type("i8");
    public static final Type I32 = new Type("i32");
    public static final Type METADATA = new Type("metadata");
    public static final Type I8_PTR = new PointerType(I8);

    private final String text;

    protected Type(String text) {
        this.text = text;
    }

    /** A named struct type, e.g. %Env. */
    public static Type named(String name) {
        return new Type("%" + name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && ((Type) o).text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
