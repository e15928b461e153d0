/*
 * Blocks a caller until the Debugger reports one event of the chosen kinds. The constructor stores
 * the kinds in a set and registers the waiter as a listener at once; each callback counts the
 * latch down when the set is empty or holds the kind tied to that callback, and await waits on the
 * latch with a millisecond timeout and then unregisters.
 */
package com.zalvolin.debug.server.channel;

import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.classinfo.ClassInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class EventWaiter implements DebugEventListener {
    private final Debugger debugger;
    private final Set filter = new HashSet();
    /**
     * A count of one means the first matching event releases the waiter; further events only count
     * down a latch already at zero.
     */
    private final TimeoutLatch latch = new TimeoutLatch(1);

    private EventWaiter(Debugger d, EventKind... kinds) {
        this.debugger = d;
        this.filter.addAll(Arrays.asList(kinds));
        d.addListener(this);
    }

    @Override
    public final void onThreadStart(SoftThread thread) {
        // An empty filter, from passing no kinds, lets every callback release the latch; with only
        // Breakpoint given, this callback does nothing.
        if (this.filter.isEmpty() || this.filter.contains(EventKind.ThreadAttached)) {
            this.latch.countDown();
        }

    }

    @Override
    public final void onThreadDeath(SoftThread thread) {
        if (this.filter.isEmpty() || this.filter.contains(EventKind.ThreadDettached)) {
            this.latch.countDown();
        }

    }

    @Override
    public final void onVmDisconnect() {
        if (this.filter.isEmpty() || this.filter.contains(EventKind.Exited)) {
            this.latch.countDown();
        }

    }

    @Override
    public final void onThreadSuspended() {
        if (this.filter.isEmpty() || this.filter.contains(EventKind.ThreadSuspended)) {
            this.latch.countDown();
        }

    }

    @Override
    public final void onThreadResumed() {
        if (this.filter.isEmpty() || this.filter.contains(EventKind.ThreadResumed)) {
            this.latch.countDown();
        }

    }

    /**
     * Paused threads are matched against ThreadStepped, since the callbacks and the EventKind
     * names differ.
     */
    @Override
    public final void onThreadPaused(SoftThread thread) {
        if (this.filter.isEmpty() || this.filter.contains(EventKind.ThreadStepped)) {
            this.latch.countDown();
        }

    }

    @Override
    public final void onBreakpointHit(SoftThread thread, BreakpointLocation location) {
        if (this.filter.isEmpty() || this.filter.contains(EventKind.Breakpoint)) {
            this.latch.countDown();
        }

    }

    @Override
    public final void onClassLoaded(ClassInfo classInfo) {
        if (this.filter.isEmpty() || this.filter.contains(EventKind.ClassLoaded)) {
            this.latch.countDown();
        }

    }

    @Override
    public final void onMethodEntered(SoftThread thread, ClassInfo classInfo) {
        if (this.filter.isEmpty() || this.filter.contains(EventKind.ClassLoaded)) {
            this.latch.countDown();
        }

    }

    @Override
    public final void onExceptionThrown(SoftThread thread, long throwable, boolean caught) {
        if (this.filter.isEmpty() || this.filter.contains(EventKind.Exception)) {
            this.latch.countDown();
        }

    }

    /**
     * Throws DebuggerException on timeout or interruption, and the finally block removes the
     * listener on every path, so after one await the waiter no longer receives events and cannot
     * be reused.
     */
    private void await(int timeout) {
        try {
            if(!this.latch.await(timeout, TimeUnit.MILLISECONDS)) {
                throw new DebuggerException("Waiting for event timed out");
            }
        } catch (InterruptedException e) {
            throw new DebuggerException("Waiting for event was interrupted", e);
        } finally {
            this.debugger.removeListener(this);
        }

    }
}
