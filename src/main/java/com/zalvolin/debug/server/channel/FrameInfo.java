package com.zalvolin.debug.server.channel;

/**
 * <p>
 * One stack frame as sent by the target: the method symbol
 * ({@code [J]pkg.Cls.method(desc)}), the method's code address, the line and
 * the frame pointer.
 * </p>
 * 
 */
public final class FrameInfo
{
	private final String symbol;
	private final long methodAddress;
	private final int line;
	private final long framePointer;

	public FrameInfo ( String symbol, long methodAddress, int line,
		long framePointer )
	{
		super ();
		this.symbol = symbol;
		this.methodAddress = methodAddress;
		this.line = line;
		this.framePointer = framePointer;
	}

	/**
	 * <p>
	 * Returns the internal name of the method's class, taken from the symbol
	 * </p>
	 * 
	 * @return class name
	 */
	public final String getClassName ()
	{
		String s = symbol.startsWith ( "[J]" ) ? symbol.substring ( 3 ) : symbol;
		s = s.substring ( 0, s.indexOf ( '(' ) );
		return s.substring ( 0, s.lastIndexOf ( '.' ) ).replace ( '.', '/' );
	}

	/**
	 * <p>
	 * Returns the code address of the method
	 * </p>
	 * 
	 * @return methodAddress
	 */
	public final long getMethodAddress ()
	{
		return methodAddress;
	}

	/**
	 * <p>
	 * Returns the line
	 * </p>
	 * 
	 * @return line
	 */
	public final int getLine ()
	{
		return line;
	}

	/**
	 * <p>
	 * Returns the frame pointer
	 * </p>
	 * 
	 * @return framePointer
	 */
	public final long getFramePointer ()
	{
		return framePointer;
	}
}
