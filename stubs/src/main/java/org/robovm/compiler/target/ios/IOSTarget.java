// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.target.ios;

import org.robovm.compiler.config.Arch;
import org.robovm.compiler.config.OS;
import org.robovm.compiler.target.AbstractTarget;

/** The iOS target: device (arm) or simulator (x86). */
public class IOSTarget extends AbstractTarget {
    @Override
    public String getType() {
        return "ios";
    }

    @Override
    public OS getOs() {
        return OS.ios;
    }

    @Override
    public Arch getArch() {
        return config.getArch() != null ? config.getArch() : Arch.thumbv7;
    }

    @Override
    public boolean canLaunch() {
        return true;
    }

    public static boolean isDeviceArch(Arch arch) {
        return arch == Arch.thumbv7 || arch == Arch.arm64;
    }

    public static boolean isSimulatorArch(Arch arch) {
        return arch == Arch.x86 || arch == Arch.x86_64;
    }
}
