// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

public final class DoubleType extends Type {
    private static final DoubleType INSTANCE = new DoubleType();

    private DoubleType() {
        super("D");
    }

    public static DoubleType v() {
        return INSTANCE;
    }
}
