/*
 * Runs on the event thread to create and show the window. It switches to the system look and feel
 * when the flag is set, then builds GUI with the bound socket and centers the frame on screen.
 */
package com.zalvolin.lm.ui;

import java.net.ServerSocket;

import javax.swing.UIManager;

final class GuiLauncher implements Runnable {
    
    private boolean useSystemLookAndFeel;
    private ServerSocket socket;
    
    GuiLauncher(boolean useSystemLookAndFeel, ServerSocket socket) {
        this.useSystemLookAndFeel = useSystemLookAndFeel;
        this.socket = socket;
    }

    @Override
    public final void run() {
        try {
            if (useSystemLookAndFeel) {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            // The same flag becomes exitOnClose, so system look and feel and exit on close always
            // go together.
            GUI window = new GUI(socket, useSystemLookAndFeel);
            window.frame.setLocationRelativeTo(null);
            window.frame.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
