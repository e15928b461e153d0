/*
 * Turns debug events from the channel into reports on the session's event queue. Thread start and
 * death send the thread's object id, looked up through the session's id table; the other reports
 * pass the thread itself. Suspend and resume events are ignored. Class loads and method entries
 * both become class-prepare reports, and a thrown exception is read from its address as an object
 * before it is reported.
 */
package com.zalvolin.debug.server.dispatch;

import com.zalvolin.debug.server.classinfo.ClassInfo;
import com.zalvolin.debug.server.channel.BreakpointLocation;
import com.zalvolin.debug.server.channel.DebugEventListener;
import com.zalvolin.debug.server.channel.SoftThread;
import com.zalvolin.debug.server.thread.ConstantValue;
import com.zalvolin.debug.server.thread.ValueType;

final class Forwarder implements DebugEventListener {
    private SoftVmInterface session;

    Forwarder(SoftVmInterface session) {
        this.session = session;
    }

    @Override
    public final void onThreadStart(SoftThread thread) {
        long threadId = session.objectIds.getObjectId(thread.getThreadRef());
        session.eventQueue.reportThreadStart(threadId);
    }

    @Override
    public final void onThreadDeath(SoftThread thread) {
        long threadId = session.objectIds.getObjectId(thread.getThreadRef());
        session.eventQueue.reportThreadDeath(threadId);
    }

    @Override
    public final void onVmDisconnect() {
        session.eventQueue.reportVmDeath();
    }

    @Override
    public final void onThreadSuspended() {
    }

    @Override
    public final void onThreadResumed() {
    }

    @Override
    public final void onThreadPaused(SoftThread thread) {
        session.eventQueue.reportSingleStep(thread);
    }

    @Override
    public final void onBreakpointHit(SoftThread thread, BreakpointLocation location) {
        session.eventQueue.reportBreakpointHit(thread, location);
    }

    @Override
    public final void onClassLoaded(ClassInfo classInfo) {
        session.eventQueue.reportClassPrepare(null, classInfo);
    }

    @Override
    public final void onMethodEntered(SoftThread thread, ClassInfo classInfo) {
        session.eventQueue.reportClassPrepare(thread, classInfo);
    }

    @Override
    public final void onExceptionThrown(SoftThread thread, long exceptionAddress, boolean caught) {
        ConstantValue exceptionValue = new ConstantValue(session.vm.getMemoryAccess(), exceptionAddress, ValueType.Object);
        session.eventQueue.reportException(thread, exceptionValue.readObject(session.vm.getClassRegistry()), caught);
    }
}
