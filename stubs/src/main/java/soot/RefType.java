// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

public final class RefType extends Type {
    public RefType(String internalName) {
        super(internalName.startsWith("[") ? internalName : "L" + internalName + ";");
    }
}
