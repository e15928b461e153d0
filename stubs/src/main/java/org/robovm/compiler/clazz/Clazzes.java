// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.clazz;

import java.util.LinkedHashMap;
import java.util.Map;

/** The classes of a build, by internal name. */
public class Clazzes {
    private final Map<String, Clazz> clazzes = new LinkedHashMap<>();

    public void add(Clazz clazz) {
        clazzes.put(clazz.getInternalName(), clazz);
    }

    /** @return the class, or null if there is none of that name */
    public Clazz load(String internalName) {
        return clazzes.get(internalName);
    }
}
