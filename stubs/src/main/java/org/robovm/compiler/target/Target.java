// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.target;

import org.robovm.compiler.config.Arch;
import org.robovm.compiler.config.Config;
import org.robovm.compiler.config.OS;

public interface Target {
    String getType();

    OS getOs();

    Arch getArch();

    boolean canLaunch();

    void init(Config config);
}
