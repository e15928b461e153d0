/*
 * Plugin that exposes a FrameworkTarget under the argument prefix framework, with no
 * plugin-specific arguments.
 */
package com.zalvolin.compiler.target.lib;

import java.util.Collections;

import org.robovm.compiler.plugin.PluginArguments;
import org.robovm.compiler.plugin.TargetPlugin;
import org.robovm.compiler.target.Target;

/**
 * A {@link org.robovm.compiler.plugin.Plugin} that compiles a framework.
 */
public class FrameworkTargetPlugin extends TargetPlugin {

    private FrameworkTarget target = null;

    public FrameworkTargetPlugin() {
    }

    @Override
    public Target getTarget() {
        // Created once on demand; later calls return the same target, so any state set up on it is
        // kept.
        if (target == null) {
            target = new FrameworkTarget();
        }
        return target;
    }

    @Override
    public PluginArguments getArguments() {
        return new PluginArguments("framework", Collections.emptyList());
    }
}
