// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler;

public final class Symbols {
    private Symbols() {
    }

    /** The symbol of a compiled method: [J]owner.name(desc) */
    public static String methodSymbol(String owner, String name, String desc) {
        return "[J]" + owner.replace('/', '.') + "." + name + desc;
    }
}
