package com.zalvolin.debug.compiler;

public final class SourcePosition {    
    private final int line;
    private final int column;
    
    public SourcePosition(final int line, final int column) {
        this.line = line;
        this.column = column;
    }
    
    public final int getLine() {
        return line;
    }
    
    public final int getColumn() {
        return column;
    }
}
