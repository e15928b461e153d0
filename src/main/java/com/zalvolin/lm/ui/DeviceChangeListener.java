/*
 * Swaps the logo when the frame is moved onto a different screen, comparing the frame's current
 * graphics device by identity with the device seen on the previous move.
 */
package com.zalvolin.lm.ui;

import java.awt.GraphicsDevice;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class DeviceChangeListener extends ComponentAdapter {
    
    /**
     * Starts null, so the first move that reaches this listener always calls updateLogo.
     */
    private GraphicsDevice lastDevice = null;
    private GUI gui;

    DeviceChangeListener(GUI gui) {
        this.gui = gui;
    }

    @Override
    public final void componentMoved(ComponentEvent e) {
        if (lastDevice != gui.frame.getGraphicsConfiguration().getDevice()) {
            lastDevice = gui.frame.getGraphicsConfiguration().getDevice();
            gui.updateLogo(lastDevice);
        }
    }
}
