// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.plugin;

import java.util.HashMap;
import java.util.Map;

import org.robovm.compiler.config.Config;

public abstract class Plugin {
    public abstract PluginArguments getArguments();

    /** The config's plug-in arguments with this plug-in's prefix, name to value ("" for a flag). */
    protected Map<String, String> parseArguments(Config config) {
        String prefix = getArguments().getPrefix() + ":";
        Map<String, String> result = new HashMap<>();
        for (String arg : config.getPluginArguments()) {
            if (arg.startsWith(prefix)) {
                String a = arg.substring(prefix.length());
                int eq = a.indexOf('=');
                result.put(eq < 0 ? a : a.substring(0, eq), eq < 0 ? "" : a.substring(eq + 1));
            }
        }
        return result;
    }
}
