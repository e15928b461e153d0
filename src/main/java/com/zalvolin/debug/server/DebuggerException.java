package com.zalvolin.debug.server;

/**
 * Generic exception that is thrown when the debugger encounters an error.
 */
public class DebuggerException extends RuntimeException {

    public DebuggerException() {
    }

    public DebuggerException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public DebuggerException(String s) {
        super(s);
    }

    public DebuggerException(Throwable throwable) {
        super(throwable);
    }
}
