package com.zalvolin.debug.server.dispatch;

import com.zalvolin.debug.server.classinfo.ClassInfo;
import com.zalvolin.debug.server.channel.BreakpointLocation;
import com.zalvolin.debug.server.channel.DebugEventListener;
import com.zalvolin.debug.server.channel.SoftThread;
import com.zalvolin.debug.server.thread.ConstantValue;
import com.zalvolin.debug.server.thread.ValueType;

final class Forwarder implements DebugEventListener {
    private SoftVmInterface context;

    Forwarder(SoftVmInterface context) {
        this.context = context;
    }

    @Override
    public final void onThreadStart(SoftThread thread) {
        long threadId = context.objectIds.getObjectId(thread.getThreadRef());
        context.eventQueue.reportThreadStart(threadId);
    }

    @Override
    public final void onThreadDeath(SoftThread thread) {
        long threadId = context.objectIds.getObjectId(thread.getThreadRef());
        context.eventQueue.reportThreadDeath(threadId);
    }

    @Override
    public final void onVmDisconnect() {
        context.eventQueue.reportVmDeath();
    }

    @Override
    public final void onThreadSuspended() {
    }

    @Override
    public final void onThreadResumed() {
    }

    @Override
    public final void onThreadPaused(SoftThread thread) {
        context.eventQueue.reportSingleStep(thread);
    }

    @Override
    public final void onBreakpointHit(SoftThread thread, BreakpointLocation location) {
        context.eventQueue.reportBreakpointHit(thread, location);
    }

    @Override
    public final void onClassLoaded(ClassInfo classInfo) {
        context.eventQueue.reportClassPrepare(null, classInfo);
    }

    @Override
    public final void onMethodEntered(SoftThread thread, ClassInfo classInfo) {
        context.eventQueue.reportClassPrepare(thread, classInfo);
    }

    @Override
    public final void onExceptionThrown(SoftThread thread, long exceptionAddress, boolean caught) {
        ConstantValue exceptionValue = new ConstantValue(context.vm.getMemoryAccess(), exceptionAddress, ValueType.Object);
        context.eventQueue.reportException(thread, exceptionValue.readObject(context.vm.getClassRegistry()), caught);
    }
}
