/*
 * Blocks on the single-instance socket. Each connection another launch makes is closed at once,
 * and ShowWindowTask is posted to the event thread to raise the window.
 */
package com.zalvolin.lm.ui;

import java.awt.EventQueue;
import java.io.IOException;

final class ServerListenerThread extends Thread {
    
    final GUI gui;

    ServerListenerThread(GUI gui) {
        this.gui = gui;
    }

    @Override
    public final void run() {
        try {
            // Each connection from another launch brings this window to the front
            while (!Thread.currentThread().isInterrupted()) {
                gui.socket.accept().close();
                EventQueue.invokeLater(new ShowWindowTask(this));
            }
        } catch (IOException e) {
        } finally {
            try {
                // Reached when accept fails or the loop ends; closing the socket releases the
                // port.
                gui.socket.close();
            } catch (Throwable t) {
            }
        }
    }
}
