/*
 * Runs on the event thread: it sets the system look and feel, builds the GUI around the bound
 * server socket, centers the frame and shows it. Any exception is printed, and then no window
 * appears.
 */
package com.zalvolin.lm.ui;

import java.net.ServerSocket;

import javax.swing.UIManager;

final class GuiStarter implements Runnable {
    
    private ServerSocket socket;
    
    GuiStarter(ServerSocket socket) {
        this.socket = socket;
    }
    
    @Override
    public final void run() {
        try {
            // Set before any component is built, so every widget the GUI creates uses this look
            // and feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            GUI window = new GUI(socket, true);
            // Passing null centers the frame on the screen.
            window.frame.setLocationRelativeTo(null);
            window.frame.setVisible(true);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
