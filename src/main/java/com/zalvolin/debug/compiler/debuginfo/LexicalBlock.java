/*
 * Records a lexical block's starting line, file, enclosing scope and a unique id, and toString
 * emits them as a node with the DebugNodeBuilder header followed by the file and scope references.
 */
package com.zalvolin.debug.compiler.debuginfo;

import org.robovm.compiler.llvm.Metadata;
import org.robovm.compiler.llvm.MetadataNode;

/**
Represents a lexical block (tag 11).
Header = line, 0 (column), unique id; followed by file and scope.
 */
public final class LexicalBlock extends Metadata {
    private int line;
    private Metadata file;
    private Metadata scope;
    /**
     * Written masked to 32 unsigned bits, so distinct ints render as distinct numbers and a
     * negative id appears as a large positive value.
     */
    private int uniqueId;
    
    public LexicalBlock() {
    }
    
    public LexicalBlock(int line, Metadata file, Metadata scope, int uniqueId) {
        this.line = line;
        this.file = file;
        this.scope = scope;
        this.uniqueId = uniqueId;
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

	private int getUniqueId() {
		return uniqueId;
	}

	private void setUniqueId(int uniqueId) {
		this.uniqueId = uniqueId;
	}

	@Override
    public final String toString() {
        return new MetadataNode(
                new DebugNodeBuilder(11)
                   .appendUnsigned(line) 
                   .appendUnsigned(0)
                   .appendUnsigned(uniqueId),
                file,
                scope
        ).toString();
    }
}
