package com.zalvolin.debug.server.channel;

/**
 * <p>
 * Sent when a thread ends: its java.lang.Thread object, its native thread and
 * the exception that ended it, if any.
 * </p>
 * 
 */
public final class ThreadDeathEvent extends Event
{
	private final long pointer;
	private final long threadPtr;
	private final long exception;

	public ThreadDeathEvent ( long pointer, long threadPtr, long exception )
	{
		super ();
		this.pointer = pointer;
		this.threadPtr = threadPtr;
		this.exception = exception;
	}

	public final long getPointer ()
	{
		return pointer;
	}

	public final long getThreadPtr ()
	{
		return threadPtr;
	}

	public final long getException ()
	{
		return exception;
	}
}
