/*
 * Runnable that calls updateLicenseView with the errors flag it was built with, so the update can
 * be queued.
 */
package com.zalvolin.lm.ui;

final class RefreshTask implements Runnable {
    
    private GUI gui;
    private boolean errors;
    
    RefreshTask(GUI gui, boolean errors) {
        this.gui = gui;
        this.errors = errors;
    }
    
    @Override
    public final void run() {
        gui.updateLicenseView(errors);
    }
}
