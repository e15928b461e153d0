package com.zalvolin.debug.server.channel;

/**
 * <p>
 * Class for holding a reference of VM side memory address.
 * </p>
 * 
 */
public final class Pointer
{

	final long address;

	/**
	 * Creates a new pointer to an address.
	 * 
	 * @param address
	 */
	public Pointer ( long address )
	{
		this.address = address;
	}

	/**
	 * <p>
	 * Returns the memory address.
	 * </p>
	 * 
	 * @return address
	 */
	public final long getAddress ()
	{
		return address;
	}

}
