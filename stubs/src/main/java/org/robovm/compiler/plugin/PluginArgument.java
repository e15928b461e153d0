// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.plugin;

/** An argument a plug-in takes; the host lists them in its help, which this stand-in has not. */
public class PluginArgument {
    public PluginArgument(String name, String valueName, String description) {
    }

    /** A flag: an argument without a value. */
    public PluginArgument(String name, String description) {
        this(name, null, description);
    }
}
