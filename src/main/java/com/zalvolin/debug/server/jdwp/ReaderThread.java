/*
 * Thread that runs the server's serve loop, so accepting and dispatching happen off the caller's
 * thread.
 */
package com.zalvolin.debug.server.jdwp;

final class ReaderThread extends Thread {
    private JdwpDebugServer server;

    ReaderThread(JdwpDebugServer server) {
        this.server = server;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        this.server.serve();
    }
}
