// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.plugin;

import java.io.IOException;

import org.robovm.compiler.config.Config;
import org.robovm.compiler.target.LaunchParameters;

/** Called by the host around starting the built program. */
public abstract class LaunchPlugin extends Plugin {
    public abstract void beforeLaunch(Config config, LaunchParameters parameters) throws IOException;

    public abstract void afterLaunch(Config config, LaunchParameters parameters, Process process) throws IOException;

    public abstract void launchFailed(Config config, LaunchParameters parameters);

    public abstract void cleanup();
}
