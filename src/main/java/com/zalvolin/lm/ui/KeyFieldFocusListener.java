/*
 * Activates the trimmed product key when the key field loses focus, with errors off.
 */
package com.zalvolin.lm.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class KeyFieldFocusListener extends FocusAdapter {
    
    private GUI gui;

    KeyFieldFocusListener(GUI gui) {
        this.gui = gui;
    }

    @Override
    public final void focusLost(FocusEvent e) {
        // Leaving the field activates a new key quietly
        String key = gui.productKeyField.getText().trim();
        // A key equal to keyLabel's text is the one already shown, so " ABC " is skipped while the
        // label reads ABC.
        if (!key.isEmpty() && !key.equals(gui.keyLabel.getText())) {
            gui.activate(key, false);
        }
    }
}
