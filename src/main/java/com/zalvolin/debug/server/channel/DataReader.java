package com.zalvolin.debug.server.channel;

import java.io.EOFException;
import java.io.InputStream;

import lombok.SneakyThrows;

/**
 * <p>
 * Reads data from the given InputStream
 * </p>
 */
final class DataReader
{

	private final InputStream input;

	private final byte[] buffer = new byte[8];

	/**
	 * <p>
	 * Initializes a new instance of DataReader
	 * </p>
	 * 
	 * @param input
	 */
	public DataReader ( InputStream input )
	{
		super ();
		this.input = input;
	}

	/**
	 * <p>
	 * Reads a byte
	 * </p>
	 * 
	 * @return byte
	 */
	public final byte readByte ()
	{
		readFully ( buffer, 0, 1 );
		return buffer[ 0 ];
	}

	/**
	 * <p>
	 * Reads a long
	 * </p>
	 * 
	 * @return long
	 */
	public final long readLong ()
	{
		readFully ( buffer, 0, 8 );
		return ( long ) buffer[ 0 ] << 56
			| ( long ) ( buffer[ 1 ] & 0xff ) << 48
			| ( long ) ( buffer[ 2 ] & 0xff ) << 40
			| ( long ) ( buffer[ 3 ] & 0xff ) << 32
			| ( long ) ( buffer[ 4 ] & 0xff ) << 24
			| ( long ) ( buffer[ 5 ] & 0xff ) << 16
			| ( long ) ( buffer[ 6 ] & 0xff ) << 8
			| ( long ) ( buffer[ 7 ] & 0xff );
	}

	/**
	 * <p>
	 * Reads fully a buffer
	 * </p>
	 * 
	 * @param buffer
	 * @param off
	 * @param len
	 */
	@SneakyThrows
	public final void readFully ( byte[] buffer, int off, int len )
	{
		if ( len < 0 )
			throw new IndexOutOfBoundsException ();
		int n = 0;
		while ( n < len )
		{
			int count = input.read ( buffer, off + n, len - n );
			if ( count < 0 )
				throw new EOFException ();
			n += count;
		}
	}

}
