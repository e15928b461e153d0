package com.zalvolin.debug.server.channel;

/**
 * <p>
 * Represents a stop event received from the server.
 * </p>
 * 
 */
public final class StopEvent extends Event
{
	private final StopReason reason;

	private final long threadPtr;

	private final long envPtr;

	private final long address;

	private final boolean caught;

	private final FrameInfo[] frames;

	/**
	 * <p>
	 * Initializes a new instance of StopEvent
	 * </p>
	 * 
	 * @param reason
	 * @param threadPtr
	 * @param envPtr
	 * @param address
	 * @param caught
	 * @param frames
	 */
	public StopEvent ( StopReason reason, long threadPtr, long envPtr,
		long address, boolean caught, FrameInfo[] frames )
	{
		super ();
		this.reason = reason;
		this.threadPtr = threadPtr;
		this.envPtr = envPtr;
		this.address = address;
		this.caught = caught;
		this.frames = frames;
	}

	/**
	 * <p>
	 * Returns the reason
	 * </p>
	 * 
	 * @return reason
	 */
	public final StopReason getReason ()
	{
		return reason;
	}

	/**
	 * <p>
	 * Returns the thread pointer
	 * </p>
	 * 
	 * @return threadPtr
	 */
	public final long getThreadPtr ()
	{
		return threadPtr;
	}

	/**
	 * <p>
	 * Returns the env pointer (the native thread)
	 * </p>
	 * 
	 * @return envPtr
	 */
	private long getEnvPtr ()
	{
		return envPtr;
	}

	/**
	 * <p>
	 * Returns the address
	 * </p>
	 * 
	 * @return address
	 */
	public final long getAddress ()
	{
		return address;
	}

	/**
	 * <p>
	 * Returns the caught
	 * </p>
	 * 
	 * @return caught
	 */
	public final boolean isCaught ()
	{
		return caught;
	}

	/**
	 * <p>
	 * Returns the frames
	 * </p>
	 * 
	 * @return frames
	 */
	public final FrameInfo[] getFrames ()
	{
		return frames;
	}

}
