package com.zalvolin.debug.server.channel;

/**
 * <p>
 * Represents an address range.
 * </p>
 * 
 */
public final class AddressRange extends Event
{

	private final long start;

	private final long end;

	/**
	 * Initializes instance of AddressRange
	 * @param start
	 * @param end
	 */
	public AddressRange ( long start, long end )
	{
		super ();
		this.start = start;
		this.end = end;
	}

	/**
	 * <p>
	 * Returns start address of the range.
	 * </p>
	 * 
	 * @return start
	 */
	public final long getStart ()
	{
		return start;
	}

	/**
	 * <p>
	 * Returns address of first address after range.
	 * </p>
	 * 
	 * @return end
	 */
	public final long getEnd ()
	{
		return end;
	}

}
