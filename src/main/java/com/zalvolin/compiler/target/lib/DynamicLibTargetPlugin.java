/*
 * Plugin that exposes a DynamicLibTarget under the argument prefix lib, with no plugin-specific
 * arguments.
 */
package com.zalvolin.compiler.target.lib;

import java.util.Collections;

import org.robovm.compiler.plugin.PluginArguments;
import org.robovm.compiler.plugin.TargetPlugin;
import org.robovm.compiler.target.Target;

/**
 * A {@link org.robovm.compiler.plugin.Plugin} that compiles a dynamic library.
 */
public class DynamicLibTargetPlugin extends TargetPlugin {

    private DynamicLibTarget target = null;

    public DynamicLibTargetPlugin() {
    }

    @Override
    public Target getTarget() {
        // The target is created on the first request, and the same instance is returned from then
        // on.
        if (target == null) {
            target = new DynamicLibTarget();
        }
        return target;
    }

    @Override
    public PluginArguments getArguments() {
        return new PluginArguments("lib", Collections.emptyList());
    }
}
