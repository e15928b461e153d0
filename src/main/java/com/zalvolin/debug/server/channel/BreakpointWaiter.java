package com.zalvolin.debug.server.channel;

import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.classinfo.ClassInfo;

import java.util.concurrent.TimeUnit;

/**
 * Listens for a breakpoint at a certain line.
 * 
 */
public final class BreakpointWaiter implements DebugEventListener
{

	private final Debugger connection;

	private final BreakpointLocation breakpoint;

	private final TimeoutLatch hitLatch = new TimeoutLatch ( 1 );

	/**
	 * Creates a new waiter on the given breakpoint and sets it.
	 */
	public BreakpointWaiter ( Debugger connection, String className, int line )
	{
		super ();
		this.connection = connection;
		// Hold the listeners while setting, so a hit right after is seen
		synchronized ( connection.listeners )
		{
			this.breakpoint = connection.setBreakpointByLine ( className, line,
				5000 );
			connection.addListener ( this );
		}
	}

	@Override
	public final void onThreadStart ( SoftThread softThread )
	{
	}

	@Override
	public final void onThreadDeath ( SoftThread softThread )
	{
	}

	@Override
	public final void onThreadSuspended ()
	{
	}

	@Override
	public final void onThreadResumed ()
	{
	}

	@Override
	public final void onThreadPaused ( SoftThread softThread )
	{
	}

	@Override
	public final void onClassLoaded ( ClassInfo cls )
	{
	}

	@Override
	public final void onMethodEntered ( SoftThread softThread, ClassInfo cls )
	{
	}

	@Override
	public final void onBreakpointHit ( SoftThread softThread,
		BreakpointLocation location )
	{
		if ( location.equals ( breakpoint ) )
			hitLatch.countDown ();
	}

	@Override
	public final void onVmDisconnect ()
	{
	}

	@Override
	public final void onExceptionThrown ( SoftThread softThread, long address,
		boolean caught )
	{
	}

	/**
	 * Awaits the breakpoint set by the constructor. A negative timeout waits
	 * without limit.
	 */
	public final void awaitBreakpoint ( int timeout )
	{
		try
		{
			if ( !hitLatch.await ( timeout < 0 ? Long.MAX_VALUE : timeout,
				TimeUnit.MILLISECONDS ) )
				throw new DebuggerException (
					"Waiting for breakpoint timed out" );
		}
		catch ( InterruptedException e )
		{
			throw new DebuggerException (
				"Waiting for breakpoint was interrupted", e );
		}
		finally
		{
			connection.removeListener ( this );
		}
	}

}
