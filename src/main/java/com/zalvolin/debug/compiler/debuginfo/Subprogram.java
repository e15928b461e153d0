/*
 * Describes one function for debug info: its reference, line, file, scope, subroutine type and
 * variable list. toString builds a node whose header repeats the function's name and line around
 * fixed flags, and whose references put the function itself between the type and the variables.
 * Values come only from the six-argument constructor, since the accessors are private.
 */
package com.zalvolin.debug.compiler.debuginfo;

import org.robovm.compiler.llvm.FunctionRef;
import org.robovm.compiler.llvm.Metadata;
import org.robovm.compiler.llvm.MetadataNode;

/**
Represents a subroutine (function or method), tag 46.
The function name is used twice in the header, followed by the line and fixed values.
 */
public final class Subprogram extends Metadata {
    private FunctionRef function;
    private int line;
    private Metadata file;
    private Metadata scope;
    private Metadata type;
    private Metadata variables;
    
    /**
     * Leaves function null, so toString then throws a NullPointerException at function.getName().
     */
    public Subprogram() {
    }
    
    public Subprogram(FunctionRef function, int line, Metadata file, Metadata scope, Metadata type, Metadata variables) {
        this.function = function;
        this.line = line;
        this.file = file;
        this.scope = scope;
        this.type = type;
        this.variables = variables;
    }
	
	private FunctionRef getFunction() {
	    return function;
	}
	
	private void setFunction(final FunctionRef function) {
	    this.function = function;
	}
	
	private int getLine() {
		return line;
	}
	
	private void setLine(int line) {
		this.line = line;
	}
	
	private Metadata getFile() {
	    return file;
	}
	
	private void setFile(Metadata file) {
	    this.file = file;
	}
	
	private Metadata getScope() {
		return scope;
	}
	
	private void setScope(Metadata scope) {
		this.scope = scope;
	}
	
	private Metadata getType() {
	    return type;
	}
	
	private void setType(Metadata type) {
	    this.type = type;
	}
	
	private Metadata getVariables() {
	    return variables;
	}
	
	private void setVariables(Metadata variables) {
	    this.variables = variables;
	}

	@Override
    public final String toString() {
        return new MetadataNode(
                new DebugNodeBuilder(46)
                   .appendString(function.getName())
                   .appendString(function.getName())
                   .appendString("")
                   .appendUnsigned(line)
                   .appendBoolean(false)
                   .appendBoolean(true)
                   .appendUnsigned(0)
                   .appendUnsigned(0)
                   .appendUnsigned(256)
                   .appendBoolean(false)
                   .appendUnsigned(line),
                file,
                scope,
                type,
                null,
                function,
                null,
                null,
                variables
        ).toString();
    }    
}
