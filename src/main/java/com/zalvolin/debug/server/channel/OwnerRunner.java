package com.zalvolin.debug.server.channel;

final class OwnerRunner implements Runnable {

    private Debugger debugger;
    OwnerRunner(Debugger debugger) {
        this.debugger = debugger;
    }
    @Override
    public final void run() {
        debugger.runEventLoop();
    }
}
