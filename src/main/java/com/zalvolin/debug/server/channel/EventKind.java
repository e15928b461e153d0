/*
 * Lists the event kinds, from thread attach to exception.
 */
package com.zalvolin.debug.server.channel;

public enum EventKind {
    ThreadAttached,
    ThreadDettached,
    ThreadSuspended,
    ThreadResumed,
    ThreadStepped,
    Breakpoint,
    ClassLoaded,
    Exited,
    Exception;
}
