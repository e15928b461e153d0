package com.zalvolin.debug.server.channel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robovm.compiler.config.Arch;

import com.zalvolin.debug.compiler.LocalVariableInfo;
import com.zalvolin.debug.compiler.MethodDebugInfo;
import com.zalvolin.debug.server.DebugLog;
import com.zalvolin.debug.server.classinfo.ClassInfo;
import com.zalvolin.debug.server.classinfo.MethodInfo;
import com.zalvolin.debug.server.thread.MemoryValue;
import com.zalvolin.debug.server.thread.ValueType;

/**
 * <p>
 * Represents one frame in a method invocation chain plus local variable data.
 * </p>
 *
 */
public final class SoftFrame
{
	private static final String TAG = "SoftFrame";

	private final Debugger connection;

	private final SoftThread thread;

	private final ClassInfo classInfo;

	private final MethodInfo method;

	private final MethodDebugInfo methodDebugInfo;

	private final int line;

	private final long framePointer;

	private final int index;

	private final List variables = new ArrayList();

	private final Map<String, MemoryValue> variablesByName = new HashMap<String, MemoryValue>();

	/**
	 * <p>
	 * Initializes a new instance of SoftFrame
	 * </p>
	 *
	 * @param connection
	 * @param thread
	 * @param classInfo
	 * @param method
	 * @param methodDebugInfo
	 * @param line
	 * @param framePointer
	 * @param index
	 */
	public SoftFrame ( Debugger connection, SoftThread thread, ClassInfo classInfo, MethodInfo method, MethodDebugInfo methodDebugInfo, int line, long framePointer, int index )
	{
		this.connection = connection;
		this.thread = thread;
		this.classInfo = classInfo;
		this.method = method;
		this.methodDebugInfo = methodDebugInfo;
		this.line = line;
		this.framePointer = framePointer;
		this.index = index;
		resolveVariables ( );
	}

	/**
	 * Find the variable in methodinfo and generate their pointers based on frame
	 * pointer address and offset from frame base.
	 */
	private void resolveVariables ()
	{
		List<LocalVariableInfo> vars = new ArrayList<> ( );
		for ( LocalVariableInfo i : ( List<LocalVariableInfo> ) methodDebugInfo.getVariables ().getVariables () )
		{
			if ( line < i.getStartLine () || line > i.getEndLine () )
				continue;
			vars.add ( i );
		}
		
		// Calculate the frame base
		long offset = methodDebugInfo.getInnerSpFpOffset () + framePointer;
		final long frameBaseAddress = offset & ~( methodDebugInfo.getOuterSpFpOffset () - 1L );
		
		for ( LocalVariableInfo i : vars )
		{
			long baseAddress;
			if ( connection.getArch() == Arch.thumbv7 && i.getBaseRegister().equals("sp") )
			{
				baseAddress = frameBaseAddress;
			} else
				if ( connection.getArch() == Arch.arm64 && i.getBaseRegister().equals("breg31") )
				{
					baseAddress = frameBaseAddress;
			
				} else
					if ( i.getBaseRegister().equals("fbreg") )
					{
						baseAddress = framePointer;
			} else
			{
				DebugLog.log(
					TAG,
					"Unsupported base register '%s' "
					+ "used for variable '%s' in method '%s'",
					i.getBaseRegister (),
					i.getName (),
					methodDebugInfo.getFunctionName () );
				continue;
			}

			ValueType type = ValueType.fromDescriptor ( i.getTypeDescriptor () );
			MemoryValue v = new MemoryValue ( connection.getMemoryAccess (),
				baseAddress + i.getOffset (),
				type );
			variables.add ( v );
			variablesByName.put ( i.getName (), v );
		}
	}

	/**
	 * <p>
	 * Returns connection
	 * </p>
	 *
	 * @return connection
	 */
	private Debugger getConnection ()
	{
		return connection;
	}

	/**
	 * <p>
	 * Returns the thread for this frame
	 * </p>
	 *
	 * @return thread
	 */
	public final SoftThread getThread ()
	{
		return thread;
	}

	/**
	 * <p>
	 * Returns the class of this frame's method
	 * </p>
	 *
	 * @return classInfo
	 */
	public final ClassInfo getClassInfo ()
	{
		return classInfo;
	}

	/**
	 * <p>
	 * Returns method for this frame
	 * </p>
	 *
	 * @return method
	 */
	public final MethodInfo getMethod ()
	{
		return method;
	}

	/**
	 * <p>
	 * Returns method debug info for this frame
	 * </p>
	 *
	 * @return methodDebugInfo
	 */
	public final MethodDebugInfo getMethodDebugInfo ()
	{
		return methodDebugInfo;
	}

	/**
	 * <p>
	 * Returns current line number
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
	 * Returns the frame pointer address
	 * </p>
	 *
	 * @return framePointer
	 */
	private long getFramePointer ()
	{
		return framePointer;
	}

	/**
	 * <p>
	 * Returns variables list
	 * </p>
	 *
	 * @return variables
	 */
	private List getVariables ()
	{
		return variables;
	}

	/**
	 * <p>
	 * Returns memory value for given name
	 * </p>
	 *
	 * @param name
	 * @return memory value
	 */
	public final MemoryValue getVariable ( String name )
	{
		return ( MemoryValue ) variablesByName.get ( name );
	}

	/**
	 * <p>
	 * Returns frame index
	 * </p>
	 *
	 * @return index
	 */
	public final int getIndex ()
	{
		return index;
	}

	/**
	 * Returns variable names
	 *
	 * @return names of variables
	 */
	public final Set<String> getVariableNames ()
	{
		return variablesByName.keySet ();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public final String toString ()
	{
		return "SoftFrame [method=" + classInfo.getName () + "#" + method.getName ()
			+ method.getDescriptor () + ", line=" + line + ", framePointer="
			+ framePointer + "]";
	}

}
