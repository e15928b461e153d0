/*
 * Forwards a Deactivate button click to GUI.deactivate, which queues the deactivation on the GUI's
 * background executor.
 */
package com.zalvolin.lm.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class DeactivateListener implements ActionListener {
    
    private GUI gui;

    DeactivateListener(GUI gui) {
        this.gui = gui;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        gui.deactivate();
    }
}
