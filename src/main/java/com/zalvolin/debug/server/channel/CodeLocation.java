package com.zalvolin.debug.server.channel;

/**
 * <p>
 * Represents current code location.
 * </p>
 * 
 */
public final class CodeLocation extends Event
{

	private final long address;

	private final long line;

	/**
	 * Initializes a new instance of CodeLocation
	 * @param address
	 * @param line
	 */
	public CodeLocation ( long address, long line )
	{
		super ();
		this.address = address;
		this.line = line;
	}

	/**
	 * <p>
	 * Returns address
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
	 * Returns line
	 * </p>
	 * 
	 * @return line
	 */
	private long getLine ()
	{
		return line;
	}

}
