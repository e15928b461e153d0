// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.config;

public enum OS {
    linux(Family.linux, "2.6"), macosx(Family.darwin, "10.9"), ios(Family.darwin, "8.0");

    public enum Family {
        linux, darwin
    }

    private final Family family;
    private final String minVersion;

    OS(Family family, String minVersion) {
        this.family = family;
        this.minVersion = minVersion;
    }

    public Family getFamily() {
        return family;
    }

    public String getMinVersion() {
        return minVersion;
    }

    /** The OS of the machine this runs on. */
    public static OS getDefaultOS() {
        return System.getProperty("os.name").toLowerCase().contains("mac") ? macosx : linux;
    }
}
