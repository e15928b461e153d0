/*
 * Handles the refresh button by calling refreshAsync with errors set to true.
 */
package com.zalvolin.lm.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RefreshButtonListener implements ActionListener {
    
    private GUI gui;

    RefreshButtonListener(GUI gui) {
        this.gui = gui;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        gui.refreshAsync(true);
    }
}
