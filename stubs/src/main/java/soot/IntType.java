// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

public final class IntType extends Type {
    private static final IntType INSTANCE = new IntType();

    private IntType() {
        super("I");
    }

    public static IntType v() {
        return INSTANCE;
    }
}
