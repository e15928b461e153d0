/*
 * Holds one parameter's debug data and renders it in toString as a metadata node whose header
 * comes from DebugNodeBuilder and whose references are scope, file and type; values enter only
 * through the constructor, as the accessors are private.
 */
package com.zalvolin.debug.compiler.debuginfo;

import org.robovm.compiler.llvm.Metadata;
import org.robovm.compiler.llvm.MetadataNode;

/**
Represents a subroutine parameter (tag 257).
Header = name, (arg << 24) | line, 0; followed by scope, file and type.
*/ 
public final class ArgVariable extends Metadata {
    private String name;
    private int arg;
    private int line;
    private Metadata scope;
    private Metadata file;
    private Metadata type;
    
    /**
     * Leaves every field at its default, so toString then writes the text "null" as the name, a
     * packed value of 0 and null references.
     */
    public ArgVariable() {
    }
    
    public ArgVariable(String name, int arg, int line, Metadata scope, Metadata file, Metadata type) {
        this.name = name;
        this.arg = arg;
        this.line = line;
        this.scope = scope;
        this.file = file;
        this.type = type;
    }    
	
	private String getName() {
		return name;
	}
	
	private void setName(String name) {
		this.name = name;
	}
	
	private int getArg() {
	    return arg;
	}
	
	private void setArg(int arg) {
	    this.arg = arg;
	}
	
	private int getLine() {
		return line;
	}
	
	private void setLine(int line) {
		this.line = line;
	}
	
	private Metadata getScope() {
	    return scope;
	}
	
	private void setScope(Metadata scope) {
	    this.scope = scope;
	}
	
	private Metadata getFile() {
		return file;
	}
	
	private void setFile(Metadata file) {
		this.file = file;
	}
	
	private Metadata getType() {
	    return type;
	}
	
	private void setType(Metadata type) {
	    this.type = type;
	}
	
    @Override
    public final String toString() {
        return new MetadataNode(
                new DebugNodeBuilder(257)
                   .appendString(name)
                   .appendUnsigned((arg << 24) | line)
                   .appendUnsigned(0),
                scope,
                file,
                type
        ).toString();
    }
}
