package com.zalvolin.debug.server.channel;

/**
 * <p>
 * Sent when a thread resumes: its java.lang.Thread object and its native
 * thread.
 * </p>
 * 
 */
public final class ThreadResumedEvent extends Event
{

	private final long pointer;

	private final long threadPtr;

	/**
	 * Initializes a new instance of ThreadResumedEvent
	 * @param pointer
	 * @param threadPtr
	 */
	public ThreadResumedEvent ( long pointer, long threadPtr )
	{
		super ();
		this.pointer = pointer;
		this.threadPtr = threadPtr;
	}

	/**
	 * <p>
	 * Returns the address of the java.lang.Thread object
	 * </p>
	 * 
	 * @return pointer
	 */
	public final long getPointer ()
	{
		return pointer;
	}

	/**
	 * <p>
	 * Returns the native thread
	 * </p>
	 * 
	 * @return threadPtr
	 */
	private long getThreadPtr ()
	{
		return threadPtr;
	}

}
