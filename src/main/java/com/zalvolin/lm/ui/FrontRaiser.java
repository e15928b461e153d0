/*
 * Raises the GUI window above other windows by briefly making it always-on-top around toFront; it
 * does nothing while the frame does not exist yet.
 */
package com.zalvolin.lm.ui;

final class FrontRaiser implements Runnable {
    
    private ServerListenerThread owner;
    
    FrontRaiser(ServerListenerThread owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        // The frame is null until initComponents runs, and the listener thread is started before
        // that.
        if (this.owner.gui.frame != null) {
            this.owner.gui.frame.setAlwaysOnTop(true);
            this.owner.gui.frame.toFront();
            // The pin is cleared at once, so afterwards the window stacks normally.
            this.owner.gui.frame.setAlwaysOnTop(false);
        }
    }
}
