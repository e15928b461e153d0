// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

public final class LongType extends Type {
    private static final LongType INSTANCE = new LongType();

    private LongType() {
        super("J");
    }

    public static LongType v() {
        return INSTANCE;
    }
}
