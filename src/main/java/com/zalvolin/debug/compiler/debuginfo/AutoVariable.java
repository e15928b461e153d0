/*
 * Debug metadata for one local variable, turned into text only when toString is called; each call
 * rebuilds the node from the fields, so the text always reflects their current values.
 */
package com.zalvolin.debug.compiler.debuginfo;

import org.robovm.compiler.llvm.Metadata;
import org.robovm.compiler.llvm.MetadataNode;

/**
Represents a subroutine variable declaration (tag 256).
Header = name, line, 0; followed by scope, file and type.
*/
public final class AutoVariable extends Metadata {
    private String name;
    private int line;
    private Metadata scope;
    private Metadata file;
    private Metadata type;
    
    /**
     * Leaves name, scope, file and type null and line zero; toString then passes those nulls on to
     * the builder and to MetadataNode unchanged.
     */
    public AutoVariable() {
    }
    
    public AutoVariable(String name, int line, Metadata scope, Metadata file, Metadata type) {
        this.name = name;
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
        // The header is built first and given to MetadataNode as its first element, so the order
        // of the append calls fixes the order of the fields in the rendered text.
        return new MetadataNode(
                new DebugNodeBuilder(256)
                   .appendString(name)
                   .appendUnsigned(line)
                   .appendUnsigned(0),
                scope,
                file,
                type
        ).toString();
    }
}
