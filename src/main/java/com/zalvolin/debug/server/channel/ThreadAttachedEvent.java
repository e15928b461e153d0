package com.zalvolin.debug.server.channel;

/**
 * <p>
 * Sent when a thread attaches or starts: its java.lang.Thread object and its
 * native thread.
 * </p>
 * 
 */
public final class ThreadAttachedEvent extends Event
{

	private final long pointer;

	private final long threadPtr;

	/**
	 * Initializes instance of ThreadAttachedEvent
	 * @param pointer
	 * @param threadPtr
	 */
	public ThreadAttachedEvent ( long pointer, long threadPtr )
	{
		super ();
		this.pointer = pointer;
		this.threadPtr = threadPtr;
	}

	/**
	 * <p>
	 * Returns the address of the java.lang.Thread object.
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
	 * Returns the native thread.
	 * </p>
	 * 
	 * @return threadPtr
	 */
	public final long getThreadPtr ()
	{
		return threadPtr;
	}

}
