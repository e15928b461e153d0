/*
 * Pressing Enter in the key field activates the trimmed key with errors on, so failures show a
 * dialog.
 */
package com.zalvolin.lm.ui;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class KeyFieldKeyListener extends KeyAdapter {
    
    private GUI gui;

    KeyFieldKeyListener(GUI gui) {
        this.gui = gui;
    }

    @Override
    public final void keyPressed(KeyEvent e) {
        String key = gui.productKeyField.getText().trim();
        // Unlike focus loss, this also activates the key already shown in keyLabel.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && !key.isEmpty()) {
            gui.activate(key, true);
        }
    }
}
