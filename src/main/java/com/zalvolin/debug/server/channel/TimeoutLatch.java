package com.zalvolin.debug.server.channel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Like a {@link CountDownLatch} but does only wait until the given timeout has
 * elapsed.
 * </p>
 * 
 */
public final class TimeoutLatch extends CountDownLatch
{

	/**
	 * Initializes a new instance of TimeoutLatch
	 * 
	 * @param i not used, the latch always starts at a count of 1
	 */
	public TimeoutLatch ( int i )
	{
		super ( 1 );
	}

	/**
	 * {@inheritDoc} This method will block without a timeout if the timeout is
	 * negative or if
	 * System.getProperties().containsKey("robovm.debugChannelDisableTimeouts")
	 * 
	 * @param timeout
	 * @param timeUnit
	 * 
	 * @see java.util.concurrent.CountDownLatch#await(long,
	 *      java.util.concurrent.TimeUnit)
	 */
	@Override
	public final boolean await ( long timeout, TimeUnit timeUnit ) throws InterruptedException
	{
		if ( timeout < 0
			|| System.getProperties ().containsKey (
				"robovm.debugChannelDisableTimeouts" ) )
		{
			await ();
			return true;
		}
		else
			return super.await ( timeout, timeUnit );
	}

}
