/*
 * Raises the existing window on the event thread after another launch connects, then refreshes the
 * license view with errors false.
 */
package com.zalvolin.lm.ui;

final class ShowWindowTask implements Runnable {
    
    private ServerListenerThread listenerThread;

    ShowWindowTask(ServerListenerThread listenerThread) {
        this.listenerThread = listenerThread;
    }

    @Override
    public final void run() {
        if (listenerThread.gui.frame != null) {
            listenerThread.gui.frame.show();
            // Turning always-on-top on around toFront lifts the window above the others, and
            // turning it off afterwards restores normal stacking.
            listenerThread.gui.frame.setAlwaysOnTop(true);
            listenerThread.gui.frame.toFront();
            listenerThread.gui.frame.setAlwaysOnTop(false);
            listenerThread.gui.updateLicenseView(false);
        }
    }
}
