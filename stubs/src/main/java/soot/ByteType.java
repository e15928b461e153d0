// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

public final class ByteType extends Type {
    private static final ByteType INSTANCE = new ByteType();

    private ByteType() {
        super("B");
    }

    public static ByteType v() {
        return INSTANCE;
    }
}
