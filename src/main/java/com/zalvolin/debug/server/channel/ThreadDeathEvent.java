package com.zalvolin.debug.server.channel;

/**
 * <p>
 * Sent when a thread ends: its java.lang.Thread object and its native thread
 * (the exception that ended it, if any, is sent too and not kept).
 * </p>
 * 
 */
public final class ThreadDeathEvent extends Event
{
	private final long pointer;
	private final long threadPtr;

	public ThreadDeathEvent ( long pointer, long threadPtr, long exception )
	{
		super ();
		this.pointer = pointer;
		this.threadPtr = threadPtr;
	}

	public final long getPointer ()
	{
		return pointer;
	}

	public final long getThreadPtr ()
	{
		return threadPtr;
	}
}
