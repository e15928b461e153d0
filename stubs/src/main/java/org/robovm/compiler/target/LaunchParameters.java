// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.target;

import java.util.ArrayList;
import java.util.List;

public class LaunchParameters {
    private final List<String> arguments = new ArrayList<>();

    /** The program's arguments; plug-ins may change this list. */
    public List<String> getArguments() {
        return arguments;
    }
}
