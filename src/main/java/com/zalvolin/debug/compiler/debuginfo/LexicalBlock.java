package com.zalvolin.debug.compiler.debuginfo;

import org.robovm.compiler.llvm.Metadata;
import org.robovm.compiler.llvm.MetadataNode;

/**
Represents a lexical block (tag 11).
Header = line, 0, column; followed by scope and file.
 */
public final class LexicalBlock extends Metadata {
    private int line;
    private Metadata scope;
    private Metadata file;
    private int column;
    
    public LexicalBlock() {
    }
    
    public LexicalBlock(int line, Metadata scope, Metadata file, int column) {
        this.line = line;
        this.scope = scope;
        this.file = file;
        this.column = column;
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

	private int getColumn() {
		return column;
	}

	private void setColumn(int column) {
		this.column = column;
	}

	@Override
    public final String toString() {
        return new MetadataNode(
                new DebugNodeBuilder(11)
                   .appendUnsigned(line) 
                   .appendUnsigned(0)
                   .appendUnsigned(column),
                scope,
                file
        ).toString();
    }
}
