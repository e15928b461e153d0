package com.zalvolin.debug.server.channel;

import com.zalvolin.debug.compiler.CompilerConfig;
import com.zalvolin.debug.server.DebugLog;
import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.classinfo.ClassInfo;
import com.zalvolin.debug.server.classinfo.MethodInfo;
import com.zalvolin.debug.server.thread.VmObject;
import com.zalvolin.debug.server.thread.ValueType;
import com.zalvolin.debug.server.thread.VmField;

/**
 * <p>
 * Represents a thread of the debugged program
 * </p>
 * 
 */
public final class SoftThread
{

	private static final String TAG = "SoftDebugger";

	private final Debugger connection;

	private final VmObject threadRef;

	private final long threadPtr;

	private int suspendCount = 0;

	private int stepDepth = -1;

	private SoftFrame[] frames = new SoftFrame[ 0 ];

	/**
	 * <p>
	 * Creates a new thread instance
	 * </p>
	 * 
	 * @param connection
	 * @param threadRef
	 * @param threadPtr
	 */
	public SoftThread ( Debugger connection, VmObject threadRef,
		long threadPtr )
	{
		super ();
		this.connection = connection;
		this.threadRef = threadRef;
		this.threadPtr = threadPtr;
	}

	/**
	 * 
	 * <p>
	 * Returns threadRef
	 * </p>
	 * 
	 * @return threadRef
	 */
	public final VmObject getThreadRef ()
	{
		return threadRef;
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
	 * Returns the thread name.
	 * </p>
	 * 
	 * @return name
	 */
	public final String getName ()
	{
		// Read the name field of the Thread instance
		VmField f = ( VmField ) threadRef.withClassInfo (
			connection.getClassRegistry ().find ( "java/lang/Thread" ) ).getField ( "name" );
		return f.readString ( connection.getClassRegistry (), false );
	}

	/**
	 * <p>
	 * Returns 1 if this instance is suspended, 0 otherwise
	 * </p>
	 * 
	 * @return suspended
	 */
	public final int isSuspended ()
	{
		synchronized ( this )
		{
			return suspendCount > 0 ? 1 : 0;
		}
	}

	/**
	 * <p>
	 * Returns the number of times this thread has been suspended
	 * </p>
	 * 
	 * @return suspendCount
	 */
	public final int getSuspendCount ()
	{
		int out;
		synchronized ( this )
		{
			out = suspendCount;
		}

		return out;
	}

	/**
	 * <p>
	 * Suspends this thread.
	 * </p>
	 * 
	 * @param timeout
	 */
	public final void suspend ( int timeout )
	{
		connection.getConnection ().suspendThread ( threadPtr, timeout );
	}

	/**
	 * <p>
	 * Resumes this thread.
	 * </p>
	 * 
	 * @param timeout
	 */
	public final void resume ( int timeout )
	{
		synchronized ( this )
		{
			// Clear the cached frames
			frames = new SoftFrame[ 0 ];

			// Decrement the suspension count and resume if it reaches zero
			--suspendCount;
			if ( suspendCount < 0 )
				suspendCount = 0;

			if ( suspendCount == 0 )
				connection.getConnection ().resumeThread ( threadPtr, timeout );
		}
	}

	/**
	 * <p>
	 * Returns frames for this thread
	 * </p>
	 * 
	 * @return frames
	 */
	public final SoftFrame[] getFrames ()
	{
		synchronized ( this )
		{
			return frames;
		}
	}

	/**
	 * <p>
	 * Sets the frames for this thread
	 * </p>
	 * 
	 * @param frames
	 */
	public final void setFrames ( SoftFrame[] frames )
	{
		synchronized ( this )
		{
			// Increment the suspend count
			suspendCount += 1;
			this.frames = frames;
		}
	}

	public final void step ( int depth, int timeout )
	{
		synchronized ( this )
		{
			setupStep ( depth, timeout, frames.length > 0 ? frames[ 0 ] : null,
				frames.length >= 2 ? frames[ 1 ] : null );
		}
	}

	private int getStepDepth ()
	{
		synchronized ( this )
		{
			return this.stepDepth;
		}
	}

	/**
	 * <p>
	 * Steps or resumes this thread
	 * </p>
	 * 
	 * @param depth
	 * @param timeout
	 * @param currentFrame
	 * @param nextFrame
	 */
	public final void setupStep ( int depth, int timeout,
		SoftFrame currentFrame, SoftFrame nextFrame )
	{
		synchronized ( this )
		{
			if ( suspendCount <= 0 )
				return;

			if ( depth == 0 )
			{
				// Step into
				connection.getConnection ().setRegisters ( threadPtr, 0,
					Long.MAX_VALUE, 0, Long.MAX_VALUE, timeout );
				DebugLog.log ( TAG, "Set up stepping into: pclow/pchigh: 0x%s-0x%s, pclow2:pchigh2: 0x%s-0x%s", Long
					.toHexString ( 0 ), Long.toHexString ( Long.MAX_VALUE ), Long.toHexString ( 0 ), Long.toHexString ( Long.MAX_VALUE ) );
			}
			else if ( depth == 1 )
			{
				// Step over
				long pclow = 0, pchigh = 0, pclow2 = 0, pchigh2 = 0;
				if ( currentFrame != null )
				{
					pclow = currentFrame.getMethod ().getImplAddr ();
					pchigh = pclow + currentFrame.getMethod ().getSize ();
					if ( nextFrame != null )
					{
						pclow2 = nextFrame.getMethod ().getImplAddr ();
						pchigh2 = pclow2 + nextFrame.getMethod ().getSize ();
					}
					connection.getConnection ().setRegisters ( threadPtr,
						pclow, pchigh, pclow2, pchigh2, timeout );
					DebugLog.log ( TAG,
						"Set up stepping over: pclow/pchigh: 0x%s:0x%s, pclow2:pchigh2: 0x%s-0x%s",
						Long.toHexString ( pclow ), Long.toHexString ( pchigh ),
						Long.toHexString ( pclow2 ),
						Long.toHexString ( pchigh2 ) );
				}
			}
			else if ( depth == 2 )
			{
				// Step out
				long pclow = 0, pchigh = 0;
				// Check if next frame is a native method
				if ( nextFrame != null && !CompilerConfig.isNative ( nextFrame
					.getMethod ().getAccess () ) )
				{
					pclow = nextFrame.getMethod ().getImplAddr ();
					pchigh = pclow + nextFrame.getMethod ().getSize ();
					connection.getConnection ().setRegisters ( threadPtr,
						pclow, pchigh, pclow, pchigh, timeout );
					DebugLog.log ( TAG,
						"Set up stepping out: pclow/pchigh: 0x%s:0x%s, pclow2:pchigh2: 0x%s-0x%s",
						Long.toHexString ( pclow ), Long.toHexString ( pchigh ),
						Long.toHexString ( pclow ),
						Long.toHexString ( pchigh ) );
				}
			}
			else if ( depth != -1 )
				throw new DebuggerException ( "Unknown step depth: " + depth );

			this.stepDepth = depth;
		}
	}

	/**
	 * <p>
	 * Invokes the given method.
	 * </p>
	 * 
	 * @param objectPtr
	 * @param methodInfo
	 * @param timeout
	 * @param args
	 * @return result
	 */
	public final InvokeResult invoke ( long objectPtr, MethodInfo methodInfo,
		int timeout, Object... args )
	{
		String rdesc = methodInfo.getDescriptor ().substring (
			methodInfo.getDescriptor ().lastIndexOf ( ')' ) + 1 );
		ValueType rtype = ValueType.fromDescriptor ( rdesc );
		ValueKind rkind = ValueKind.Void;
		switch ( rtype )
		{
		case Boolean:
			rkind = ValueKind.Boolean;
			break;
		case Byte:
			rkind = ValueKind.Byte;
			break;
		case Char:
			rkind = ValueKind.Char;
			break;
		case Short:
			rkind = ValueKind.Short;
			break;
		case Int:
			rkind = ValueKind.Integer;
			break;
		case Long:
			rkind = ValueKind.Long;
			break;
		case Float:
			rkind = ValueKind.Float;
			break;
		case Double:
			rkind = ValueKind.Double;
			break;
		case Array:
		case Object:
			rkind = ValueKind.Object;
			break;
		case Void:
			rkind = ValueKind.Void;
			break;
		default:
			throw new DebuggerException ( "Unknown return type " + rtype );
		}

		return connection.getConnection ().invokeInstance ( threadPtr,
			objectPtr, methodInfo.getName (), methodInfo.getDescriptor (),
			( methodInfo.getAccess () & 0x8 ) > 0,
			rkind, timeout, args );
	}

	/**
	 * <p>
	 * Creates a string of the given text on this thread. The second
	 * argument is not used.
	 * </p>
	 * 
	 * @param text
	 * @param fieldId
	 * @return result
	 */
	public final InvokeResult newString ( String text, int fieldId )
	{
		return connection.getConnection ().newString ( threadPtr, text,
			5000 );
	}

	/**
	 * <p>
	 * Creates an array of the given length and component class on this
	 * thread. The last argument is not used.
	 * </p>
	 * 
	 * @param length
	 * @param componentType
	 * @param i
	 * @return result
	 */
	public final InvokeResult newArray ( int length,
		ClassInfo componentType, int i )
	{
		return connection.getConnection ().newArray ( threadPtr, length,
			componentType, 5000 );
	}

	/**
	 * <p>
	 * Creates a new instance of the given class with the given constructor
	 * </p>
	 * 
	 * @param classPtr
	 * @param methodInfo
	 * @param timeout
	 * @param args
	 * @return InvokeResult
	 */
	public final InvokeResult newInstance ( long classPtr,
		MethodInfo methodInfo, int timeout, Object... args )
	{
		return connection.getConnection ().newInstance ( threadPtr, classPtr,
			methodInfo.getName (), methodInfo.getDescriptor (), timeout, args );
	}

	@Override
	public final String toString ()
	{
		return "SoftThread [threadPtr=" + Long.toHexString ( threadPtr ) + "]";
	}

}
