package com.zalvolin.debug.server.channel;

import com.zalvolin.debug.server.DebuggerException;

import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Holds the data used to wait for a reply from the target VM
 * </p>
 */
final class PendingReply
{

	volatile Thread waitingThread;

	volatile long result;

	volatile byte[] data;

	final TimeoutLatch latch = new TimeoutLatch ( 1 );

	/**
	 * Creates a new reply packet.
	 */
	public PendingReply ()
	{
		super ();
		this.waitingThread = Thread.currentThread ();
	}

	/**
	 * Completes this reply
	 * 
	 * @param result
	 * @param data
	 */
	final void complete ( long result, byte[] data )
	{
		this.result = result;
		this.data = data;
		latch.countDown ();
	}

	/**
	 * Waits for the reply.
	 */
	final void awaitReply ( int timeout )
	{
		try
		{
			if ( !latch.await ( timeout, TimeUnit.MILLISECONDS ) )
				throw new DebuggerException ( "Request timed out" );
		}
		catch ( InterruptedException e )
		{
			throw new DebuggerException ( "Request interrupted", e );
		}
	}
}
