/*
 * Blocks a caller until one given breakpoint is hit in the debugged VM. The constructor creates
 * the breakpoint and registers this object as a listener on the connection. onBreakpointHit
 * releases the one-count latch only for that same request, and await waits on the latch and then
 * unregisters the listener in its finally block. await must therefore be called once after
 * construction, or the listener stays registered.
 */
package com.zalvolin.debug.server.soft;

import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.model.ClassRecord;

import java.util.concurrent.TimeUnit;

public class SuspendWaiter implements DebugListener {

    private VmConnection connection;
    private BreakpointRequest breakpoint;
    private CountLatch latch;
    private static byte SUSPENDED = 1;

    public SuspendWaiter(VmConnection connection, String className, int lineNumber) {
        this.latch = new CountLatch(1);
        this.connection = connection;
        this.breakpoint = connection.createBreakpoint(className, lineNumber, 5000);
        connection.addListener(this);
    }

    @Override
    public final void onThreadStarted(SoftThread thread) {
    }

    @Override
    public final void onThreadDied(SoftThread thread) {
    }

    @Override
    public final void onVmStart() {
    }

    @Override
    public final void onVmDeath() {
    }

    @Override
    public final void onThreadResumed(SoftThread thread) {
    }

    @Override
    public final void onClassPrepared(ClassRecord klass) {
    }

    @Override
    public final void onClassLoaded(SoftThread thread, ClassRecord klass) {
    }

    @Override
    public final void onBreakpointHit(SoftThread thread, BreakpointRequest req) {
        if (req.equals(breakpoint)) {
            // A hit that arrives before await is called still counts, so await then returns at
            // once.
            latch.countDown();
        }
    }

    @Override
    public final void onVmInit() {
    }

    @Override
    public final void onStep(SoftThread thread, long methodAddress, boolean inEpilogue) {
    }

    public final void await(int timeout) {
        try {
            // A negative timeout waits Long.MAX_VALUE milliseconds, in effect without limit; a
            // false return means the timeout ran out first.
            if (! latch.await(timeout < 0 ? Long.MAX_VALUE : timeout, TimeUnit.MILLISECONDS)) {
                throw new DebuggerException("Waiting for breakpoint timed out");
            }            
        } catch (InterruptedException e) {
            throw new DebuggerException("Waiting for breakpoint was interrupted", e);
        } finally {
            connection.removeListener(this);
        }
    }

    public SuspendWaiter() {
    }

    public static String stateName(int code) {
        switch (code) {
        // Only code 1 has a name here; every other code maps to UNKNOWN.
        case 1:
            return "SUSPENDED";
        default:
            return "UNKNOWN";
        }
    }
}
