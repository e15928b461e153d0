// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

/** Access flags, as in class files. */
public final class Modifier {
    public static final int PUBLIC = 0x0001;
    public static final int STATIC = 0x0008;
    public static final int NATIVE = 0x0100;
    public static final int ABSTRACT = 0x0400;

    private Modifier() {
    }

    public static boolean isStatic(int m) {
        return (m & STATIC) != 0;
    }

    public static boolean isNative(int m) {
        return (m & NATIVE) != 0;
    }

    public static boolean isAbstract(int m) {
        return (m & ABSTRACT) != 0;
    }
}
