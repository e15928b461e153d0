/*
 * Label with HTML text that opens its url in the desktop browser when clicked, showing a hand
 * cursor and the url as tooltip.
 */
package com.zalvolin.lm.ui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

@SuppressWarnings("serial")
final class LinkLabel extends JLabel {

    LinkLabel(String html, final String url) {
        super(html);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setToolTipText(url);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // The URI is parsed on each click, so a malformed url fails only here and is
                    // caught below, like a failed browse.
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        Desktop.getDesktop().browse(new URI(url));
                    }
                } catch (Exception ex) {
                    // No browser: nothing to open the link with
                }
            }
        });
    }
}
