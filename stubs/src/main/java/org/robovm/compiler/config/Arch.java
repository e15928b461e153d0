// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.config;

public enum Arch {
    x86(true, false), x86_64(false, false), thumbv7(true, true), arm64(false, true);

    private final boolean is32Bit;
    private final boolean isArm;

    Arch(boolean is32Bit, boolean isArm) {
        this.is32Bit = is32Bit;
        this.isArm = isArm;
    }

    public boolean is32Bit() {
        return is32Bit;
    }

    public boolean isArm() {
        return isArm;
    }

    /** The arch of the machine this runs on. */
    public static Arch getDefaultArch() {
        String a = System.getProperty("os.arch");
        if (a.equals("aarch64") || a.equals("arm64")) {
            return arm64;
        }
        if (a.startsWith("arm")) {
            return thumbv7;
        }
        return a.contains("64") ? x86_64 : x86;
    }
}
