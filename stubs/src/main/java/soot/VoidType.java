// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

public final class VoidType extends Type {
    private static final VoidType INSTANCE = new VoidType();

    private VoidType() {
        super("V");
    }

    public static VoidType v() {
        return INSTANCE;
    }
}
