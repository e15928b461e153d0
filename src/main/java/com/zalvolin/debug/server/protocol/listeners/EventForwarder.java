/*
 * Bridges DebugListener callbacks from the soft debugger to the event layer held by
 * ListenerContext. Thread suspend and resume are reported by the thread's id, taken from
 * owner.ids. Thread death, frame changes and data events pass their objects through unchanged. A
 * reached location is wrapped as an object value and resolved before it is passed on. Stop, death
 * of the VM and class preparation are ignored.
 */
package com.zalvolin.debug.server.protocol.listeners;

import com.zalvolin.debug.server.model.ClassRecord;
import com.zalvolin.debug.server.soft.BreakpointRequest;
import com.zalvolin.debug.server.soft.DebugListener;
import com.zalvolin.debug.server.soft.SoftThread;
import com.zalvolin.debug.server.value.TypedValue;
import com.zalvolin.debug.server.value.ValueType;

final class EventForwarder implements DebugListener {
    
    /**
     * Shared context that supplies the events sink, the id table and the vm whose memory and
     * resolver decode locations.
     */
    private ListenerContext owner;
    
    EventForwarder(ListenerContext owner) {
        this.owner = owner;
    }

    @Override
    public void onVmStart() {
    	owner.events.vmStarted();
	}

	/**
	 * Nothing to do here
	 */
	@Override
	public void onVmStop() {
	}

	/**
	 * Nothing to do here
	 */
	@Override
	public void onVmDeath() {
	}

	@Override
	public void onThreadSuspended(SoftThread softThread) {
		// The id comes from the thread's runtime object, not from the SoftThread itself.
		long threadId = owner.ids.getId(softThread.getRuntime());
		owner.events.threadSuspended(threadId);
	}

	@Override
	public void onThreadResumed(SoftThread softThread) {
		long threadId = owner.ids.getId(softThread.getRuntime());
		owner.events.threadResumed(threadId);
	}

	@Override
	public void onThreadDeath(SoftThread softThread) {
		owner.events.threadDied(softThread);
	}
	
	@Override
	public void onFrameChanged(SoftThread softThread,
			BreakpointRequest breakpoint) {
		owner.events.frameChanged(softThread, breakpoint);
	}

	/**
	 * Nothing to do here
	 */
	@Override
	public void onClassPrepared(ClassRecord crecord) {
	}

	@Override
	public void onEventWithData(SoftThread eventThread, ClassRecord rootRecord) {
		owner.events.eventWithData(eventThread, rootRecord);
	}

	@Override
	public void onLocationReached(SoftThread thread, long location,
			boolean forwardRef) {
		// The raw location is read as an Object-typed value from VM memory and resolved before it
		// is forwarded with the forwardRef flag.
		owner.events.locationReached(thread, new TypedValue(owner.vm.getMemory(),
				location, ValueType.Object).resolve(owner.vm.getResolver()),
				forwardRef);
	}
}
