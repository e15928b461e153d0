/*
 * An immutable constraint wrapping one long instance id. The id is read through getInstance and
 * printed with the InstanceOnlyConstraint label.
 */
package com.zalvolin.debug.server.jdwp;

public final class ObjectIdValue  extends Constraint {
    private final long instance;

    public ObjectIdValue(long instance) {

        this.instance = instance;
    }

    public final long getInstance() {
        return instance;
    }

    @Override
    public final String toString() {
        return "InstanceOnlyConstraint [instance=" + instance + "]";
    }
}
