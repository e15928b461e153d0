package com.zalvolin.lm.ui;

final class LicenseCheckTask implements Runnable {
    
    private GUI gui;
    private boolean force;
    
    LicenseCheckTask(GUI gui, boolean force) {
        this.gui = gui;
        this.force = force;
    }
    
    @Override
    public final void run() {
        gui.refreshLicense(force);
    }
}
