/*
 * A constraint holding a thread id, a size and a depth fixed at construction, plus two SoftFrame
 * references that can change later. from and to stay null until setLocations is called, and
 * toString leaves them out.
 */
package com.zalvolin.debug.server.jdwp;

import com.zalvolin.debug.server.channel.SoftFrame;

public class StepConstraint  extends Constraint {
    private final long thread;
    private final int size;
    private final int depth;

    private SoftFrame from;
    private SoftFrame to;

    public StepConstraint(long thread, int size, int depth) {
        this.thread = thread;
        this.size = size;
        this.depth = depth;
    }
    public final long getThread() {
        return thread;
    }

    public final int getSize() {
        return size;
    }

    public final int getDepth() {
        return depth;
    }

    @Override
    public String toString() {
        return "StepConstraint [thread=" + thread + ", size=" + size + ", depth=" + depth + "]";
    }

    /**
     * Replaces both ends together, and passing nulls clears them. Nothing checks that the frames
     * match thread.
     */
    public final void setLocations(SoftFrame from, SoftFrame to) {
        this.from = from;
        this.to   = to;
    }

    public final SoftFrame getFrom() {
        return from;
    }

    public final SoftFrame getTo() {
        return to;
    }
}
