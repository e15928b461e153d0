/*
 * Declares the callbacks for debug events: thread start, death and pause, suspension and
 * resumption, breakpoint hits, method entry, class loading, thrown exceptions and VM disconnect.
 */
package com.zalvolin.debug.server.channel;

import com.zalvolin.debug.server.classinfo.ClassInfo;

/**
 * <p>
 * Callback interface for debug events from the VM.
 * 
 */
public interface DebugEventListener
{
	void onThreadStart(SoftThread softThread);

	void onThreadDeath(SoftThread softThread);

	void onThreadSuspended();

	void onThreadResumed();

	void onThreadPaused(SoftThread softThread);

	void onBreakpointHit(SoftThread softThread, BreakpointLocation location);

	void onVmDisconnect();

	void onMethodEntered(SoftThread softThread, ClassInfo cls);

	void onClassLoaded(ClassInfo cls);

	/**
	 * caught reports whether the thrown exception was caught; address is passed as a raw long.
	 */
	void onExceptionThrown(SoftThread softThread, long address, boolean caught);
}
