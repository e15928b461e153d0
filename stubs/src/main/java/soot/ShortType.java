// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

public final class ShortType extends Type {
    private static final ShortType INSTANCE = new ShortType();

    private ShortType() {
        super("S");
    }

    public static ShortType v() {
        return INSTANCE;
    }
}
