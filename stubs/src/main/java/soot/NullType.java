// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

public final class NullType extends Type {
    private NullType() {
        super("Ljava/lang/Object;");
    }
}
