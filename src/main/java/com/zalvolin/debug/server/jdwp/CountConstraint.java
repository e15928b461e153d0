/*
 * A constraint whose int count is mutable. Each decrement() lowers it by one with no lower bound,
 * so it can pass zero and go negative.
 */
package com.zalvolin.debug.server.jdwp;

public final class CountConstraint extends Constraint {
    private int count;

    public CountConstraint(int count) {
        this.count = count;
    }

    public final int getCount() {
        return count;
    }

    public final void decrement() {
        count--;
    }

    @Override
    public final String toString() {
        return "CountConstraint [count=" + count + "]";
    }
}
