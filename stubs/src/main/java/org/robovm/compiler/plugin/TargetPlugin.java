// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.plugin;

import org.robovm.compiler.target.Target;

/** Gives the host a target of a new type. */
public abstract class TargetPlugin extends Plugin {
    public abstract Target getTarget();
}
