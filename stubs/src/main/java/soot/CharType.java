// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

public final class CharType extends Type {
    private static final CharType INSTANCE = new CharType();

    private CharType() {
        super("C");
    }

    public static CharType v() {
        return INSTANCE;
    }
}
