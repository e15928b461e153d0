package com.zalvolin.debug.server.channel;

/**
 * <p>
 * Sent when a class is loaded: the thread (its java.lang.Thread object, 0 if
 * none), the class info record's address, the class object and the thread's
 * frames, if sent.
 * </p>
 * 
 */
public final class ClassLoadedEvent extends Event
{
	private final long threadPtr;
	private final long classAddress;
	private final long loadAddress;
	private final FrameInfo[] frames;

	public ClassLoadedEvent ( long threadPtr, long envPtr, long classAddress,
		long loadAddress, FrameInfo[] frames )
	{
		super ();
		this.threadPtr = threadPtr;
		this.classAddress = classAddress;
		this.loadAddress = loadAddress;
		this.frames = frames;
	}

	public final long getThreadPtr ()
	{
		return threadPtr;
	}

	public final long getClassAddress ()
	{
		return classAddress;
	}

	public final long getLoadAddress ()
	{
		return loadAddress;
	}

	public final FrameInfo[] getFrames ()
	{
		return frames;
	}
}
