// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler;

public final class Version {
    private Version() {
    }

    public static String getVersion() {
        return "1.0-stand-in";
    }
}
