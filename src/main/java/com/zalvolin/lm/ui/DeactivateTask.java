/*
 * Deactivates the license on the executor thread, shows any failure through ErrorDisplayTask on
 * the event thread, and then requests a non-forced refresh whether or not the deactivation failed.
 */
package com.zalvolin.lm.ui;

import com.zalvolin.lm.LicenseManager;

import java.awt.EventQueue;

final class DeactivateTask implements Runnable {
    
    private GUI gui;

    DeactivateTask(GUI gui) {
        this.gui = gui;
    }
    
    @Override
    public final void run() {
        try {
            LicenseManager.deactivate(true);
        } catch (Exception e) {
            // The error display is posted to the event thread, because this task runs on the
            // executor.
            EventQueue.invokeLater(new ErrorDisplayTask(gui, e));
        } finally {
            // Because it is in finally, the refresh also runs after a failed deactivation, so the
            // view shows the state that remains.
            gui.refreshAsync(false);
        }
    }
}
