package com.zalvolin.lm.ui;

import com.zalvolin.lm.LicenseManager;

final class DeactivateTask implements Runnable {
    
    private GUI gui;

    DeactivateTask(GUI gui) {
        this.gui = gui;
    }
    
    @Override
    public final void run() {
        LicenseManager.deactivate(true);
        gui.checkLicenseAsync(false);
    }
}
