package com.zalvolin.lm.ui;

import com.zalvolin.lm.LicenseManager;

import java.awt.EventQueue;

final class ActivateKeyTask implements Runnable {
    
    private String key;
    private boolean silent;
    final GUI gui;

    ActivateKeyTask(GUI gui, String key, boolean silent) {
        this.gui = gui;
        this.key = key;
        this.silent = silent;
    }
    
    @Override
    public final void run() {
        try {
            LicenseManager.activate(key);
            gui.checkLicenseAsync(silent);
        } catch (Exception e) {
            if (!silent) {
                EventQueue.invokeLater(new ErrorDisplayTask(this, e));
            }
        }
    }
}
