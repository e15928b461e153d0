// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.plugin;

public class PluginArgument {
    private final String name;
    private final String valueName;
    private final String description;

    public PluginArgument(String name, String valueName, String description) {
        this.name = name;
        this.valueName = valueName;
        this.description = description;
    }

    /** A flag: an argument without a value. */
    public PluginArgument(String name, String description) {
        this(name, null, description);
    }

    public String getName() {
        return name;
    }

    public String getValueName() {
        return valueName;
    }

    public String getDescription() {
        return description;
    }
}
