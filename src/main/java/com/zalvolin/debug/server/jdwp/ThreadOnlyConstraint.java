/*
 * An immutable constraint wrapping a single long thread id. The id is read through getThread and
 * printed with the ThreadOnlyConstraint label.
 */
package com.zalvolin.debug.server.jdwp;

public final class ThreadOnlyConstraint extends Constraint {
    private final long thread;

    public ThreadOnlyConstraint(long thread) {
        this.thread = thread;
    }

    public final long getThread() {
        return thread;
    }

    @Override
    public final String toString() {
        return "ThreadOnlyConstraint [thread=" + thread + "]";
    }
}
