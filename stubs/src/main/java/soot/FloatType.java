// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

public final class FloatType extends Type {
    private static final FloatType INSTANCE = new FloatType();

    private FloatType() {
        super("F");
    }

    public static FloatType v() {
        return INSTANCE;
    }
}
