/*
 * A constraint holding one long named clazz. Its getter is private, so outside code sees the value
 * only through toString.
 */
package com.zalvolin.debug.server.jdwp;

public final class ClassOnlyConstraint extends Constraint {

    private final long clazz;

    public ClassOnlyConstraint(long clazz) {
        this.clazz = clazz;
    }

    private long getClazz() {
        return clazz;
    }

    @Override
    public final String toString() {
        return "ClassOnlyConstraint [clazz=" + clazz + "]";
    }
}
