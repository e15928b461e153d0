package com.zalvolin.lm.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Icon from a 2x image, shown at half its pixel size on a 2x device.
 */
@SuppressWarnings("serial")
final class HiDpiIcon extends ImageIcon {

    HiDpiIcon(URL url) {
        super(url);
    }

    @Override
    public int getIconWidth() {
        return super.getIconWidth() / 2;
    }

    @Override
    public int getIconHeight() {
        return super.getIconHeight() / 2;
    }

    @Override
    public synchronized void paintIcon(Component c, Graphics g, int x, int y) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.drawImage(getImage(), x, y, getIconWidth(), getIconHeight(), c);
        g2.dispose();
    }
}
