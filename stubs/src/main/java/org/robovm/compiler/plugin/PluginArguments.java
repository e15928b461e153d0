// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.plugin;

import java.util.List;

/** A plug-in's arguments, given on the command line as prefix:name=value. */
public class PluginArguments {
    private final String prefix;

    public PluginArguments(String prefix, List<PluginArgument> arguments) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
