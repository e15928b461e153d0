package com.zalvolin.lm;

/**
 * Unchecked exception that throwUnlicensed throws with a feature's message; outside code can build
 * it only without arguments or with a message.
 */
@SuppressWarnings("serial") public class UnlicensedException extends RuntimeException {
    public UnlicensedException() {}
    private UnlicensedException(String description, Throwable cause) { super(description, cause); }
    public UnlicensedException(String description) { super(description); }
    private UnlicensedException(Throwable cause) { super(cause); }
}
