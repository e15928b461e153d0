/*
 * An immutable constraint wrapping one long instance id. The id is read through getInstance and
 * printed with the InstanceOnlyConstraint label.
 */
package com.zalvolin.debug.server.jdwp;

public final class InstanceOnlyConstraint  extends Constraint {
    private final long instance;

    public InstanceOnlyConstraint(long instance) {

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
