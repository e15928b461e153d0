package com.zalvolin.debug.server.channel;

/**
 * <p>
 * Stores an invocation result
 * </p>
 * 
 */
public final class InvokeResult
{

	private final Object value;

	private final long objectId;

	/**
	 * <p>
	 * Initializes a new instance of InvokeResult
	 * </p>
	 * 
	 * @param value
	 * @param objectId
	 */
	public InvokeResult ( Object value, long objectId )
	{
		super ();
		this.value = value;
		this.objectId = objectId;
	}

	/**
	 * <p>
	 * Returns the value.
	 * </p>
	 * 
	 * @return value
	 */
	public final Object getValue ()
	{
		return value;
	}

	/**
	 * <p>
	 * Returns the object id
	 * </p>
	 * 
	 * @return objectId
	 */
	public final long getObjectId ()
	{
		return objectId;
	}

}
