// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

public final class BooleanType extends Type {
    private static final BooleanType INSTANCE = new BooleanType();

    private BooleanType() {
        super("Z");
    }

    public static BooleanType v() {
        return INSTANCE;
    }
}
