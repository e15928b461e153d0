/*
 * Shows an exception as an error dialog over the GUI frame.
 */
package com.zalvolin.lm.ui;

import javax.swing.JOptionPane;

final class ErrorDisplayTask implements Runnable {
    
    private GUI gui;
    private Exception error;

    ErrorDisplayTask(ActivateTask owner, Exception error) {
        this(owner.gui, error);
    }

    ErrorDisplayTask(GUI gui, Exception error) {
        this.gui = gui;
        this.error = error;
    }

    @Override
    public final void run() {
        // An exception with no message falls back to toString, so a bare NullPointerException
        // shows "java.lang.NullPointerException".
        String message = error.getMessage() != null ? error.getMessage() : error.toString();
        JOptionPane.showMessageDialog(gui.frame, message, "Error", JOptionPane.ERROR_MESSAGE);
    }
}
