/*
 * Runnable that activates a key and then refreshes the GUI, reporting failures only when errors is
 * set.
 */
package com.zalvolin.lm.ui;

import com.zalvolin.lm.LicenseManager;

import java.awt.EventQueue;

final class ActivateTask implements Runnable {
    
    private String key;
    private boolean errors;
    final GUI gui;

    ActivateTask(GUI gui, String key, boolean errors) {
        this.gui = gui;
        this.key = key;
        this.errors = errors;
    }
    
    @Override
    public final void run() {
        // An exception skips refreshAsync; with errors set, the dialog is queued onto the event
        // dispatch thread, otherwise the failure is dropped.
        try {
            LicenseManager.activate(key);
            gui.refreshAsync(errors);
        } catch (Exception e) {
            if (errors) {
                EventQueue.invokeLater(new ErrorDisplayTask(this, e));
            }
        }
    }
}
