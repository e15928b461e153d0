// Stand-in for the compiler host's API (not the real host): the plain target of a program run on this machine.
package org.robovm.compiler.target;

import org.robovm.compiler.config.Arch;
import org.robovm.compiler.config.OS;

public class ConsoleTarget extends AbstractTarget {
    @Override
    public String getType() {
        return "console";
    }

    @Override
    public OS getOs() {
        return config.getOs() != null ? config.getOs() : OS.getDefaultOS();
    }

    @Override
    public Arch getArch() {
        return config.getArch() != null ? config.getArch() : Arch.getDefaultArch();
    }

    @Override
    public boolean canLaunch() {
        return true;
    }
}
