// Stand-in for the compiler host's API (not the real host): only what the project calls, extends or overrides.
package org.robovm.compiler.clazz;

import soot.SootClass;

public class Clazz {
    private final Path path;
    private final SootClass sootClass;

    public Clazz(Path path, SootClass sootClass) {
        this.path = path;
        this.sootClass = sootClass;
    }

    public Path getPath() {
        return path;
    }

    public SootClass getSootClass() {
        return sootClass;
    }

    /** The dotted name. */
    public String getClassName() {
        return sootClass.getName();
    }

    /** The slashed name. */
    public String getInternalName() {
        return sootClass.getName().replace('.', '/');
    }

    @Override
    public String toString() {
        return getClassName();
    }
}
