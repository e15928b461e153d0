/*
 * Copies the license state from LicenseManager into the GUI labels, key field and deactivate
 * button, and warns when no genuine license is found and errors is set.
 */
package com.zalvolin.lm.ui;

import com.zalvolin.lm.LicenseManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JOptionPane;

final class LicenseViewUpdater implements Runnable {
    
    private GUI gui;
    private boolean genuine;
    private boolean errors;

    LicenseViewUpdater(GUI gui, boolean genuine, boolean errors) {
        this.gui = gui;
        this.genuine = genuine;
        this.errors = errors;
    }

    @Override
    public final void run() {
        String key = LicenseManager.getProductKey();
        // Expiry date and package are read only for a genuine license; otherwise their labels are
        // cleared.
        Date expireDate = genuine ? LicenseManager.getExpireDate() : null;
        String pkg = genuine ? LicenseManager.getPackage() : null;
        gui.genuineLabel.setText(genuine ? "Yes" : "No");
        gui.keyLabel.setText(key != null ? key : "");
        // A date of zero milliseconds counts as no expiry and shows as blank.
        gui.expiryLabel.setText(expireDate != null && expireDate.getTime() != 0 ? new SimpleDateFormat("yyyy-MM-dd").format(expireDate) : "");
        gui.packageLabel.setText(pkg != null ? pkg : "");
        // The button follows isActivated, not genuine, so it can be enabled while genuine is
        // false.
        gui.deactivateButton.setEnabled(LicenseManager.isActivated());
        // The field is left alone while it has focus, so a key being typed is kept.
        if (key != null && !gui.productKeyField.hasFocus()) {
            gui.productKeyField.setText(key);
        }
        if (errors && !genuine) {
            JOptionPane.showMessageDialog(gui.frame, "No genuine license found", "License", JOptionPane.WARNING_MESSAGE);
        }
    }
}
