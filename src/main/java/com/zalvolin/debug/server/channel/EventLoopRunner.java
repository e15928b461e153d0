/*
 * Runnable that hands a thread to the given Debugger's event loop through runEventLoop.
 */
package com.zalvolin.debug.server.channel;

final class EventLoopRunner implements Runnable {

    private Debugger debugger;
    EventLoopRunner(Debugger debugger) {
        this.debugger = debugger;
    }
    @Override
    public final void run() {
        debugger.runEventLoop();
    }
}
