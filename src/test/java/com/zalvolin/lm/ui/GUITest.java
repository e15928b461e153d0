/*
 * Drives the licence window on the Swing event thread. Each test builds a GUI on a fresh loopback
 * ServerSocket, shows its frame, and waits until keyLabel is empty. Afterwards it disposes the
 * frame and closes the socket. Changes to Swing state go through EventQueue.invokeAndWait, and
 * waitFor polls conditions there. The tests cover the refused-licence display, the refusal dialog
 * after Enter, and reopening the hidden frame when something connects to the socket.
 */
package com.zalvolin.lm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The licence window; needs a display (xvfb-run). */
public class GUITest {

    private GUI gui;

    @Before
    public void open() throws Exception {
        // Port 0 lets the system pick a free port, and loopback keeps it local. The second test
        // reads the chosen port back through gui.socket.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        EventQueue.invokeAndWait(() -> {
            gui = new GUI(socket, false);
            gui.frame.setVisible(true);
        });
        // the start-up refresh replaces the design-time texts
        waitFor(() -> gui.keyLabel.getText().isEmpty());
    }

    @After
    public void close() throws Exception {
        EventQueue.invokeAndWait(() -> gui.frame.dispose());
        gui.socket.close();
    }

    private static void waitFor(Callable<Boolean> cond) throws Exception {
        // Up to 200 polls 50 ms apart, roughly ten seconds. Each check runs on the event thread,
        // and a condition that throws counts as not yet met.
        for (int i = 0; i < 200; i++) {
            Boolean[] ok = new Boolean[1];
            EventQueue.invokeAndWait(() -> {
                try {
                    ok[0] = cond.call();
                } catch (Exception e) {
                    ok[0] = false;
                }
            });
            if (ok[0]) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private static JOptionPane shownOptionPane() {
        for (Window w : Window.getWindows()) {
            // Returns the first showing JDialog whose content pane's first component is a
            // JOptionPane, or null while none is showing.
            if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
            }
        }
        return null;
    }

    @Test
    public void showsRefusedLicenceAndEnterShowsTheRefusal() throws Exception {
        assertEquals("No", gui.genuineLabel.getText());
        assertEquals("", gui.expiryLabel.getText());
        assertEquals("", gui.packageLabel.getText());
        assertFalse(gui.deactivateButton.isEnabled());

        EventQueue.invokeAndWait(() -> {
            gui.productKeyField.setText("SOME-KEY");
            KeyEvent enter = new KeyEvent(gui.productKeyField, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
            // The Enter press is delivered by calling the field's key listeners directly instead
            // of posting it to the event queue. Only listeners registered on productKeyField see
            // it.
            for (KeyListener l : gui.productKeyField.getKeyListeners()) {
                l.keyPressed(enter);
            }
        });
        waitFor(() -> shownOptionPane() != null);
        JOptionPane pane = shownOptionPane();
        assertEquals("Invalid product key", pane.getMessage());
        EventQueue.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
    }

    @Test
    public void connectingToTheInstanceSocketShowsTheWindow() throws Exception {
        EventQueue.invokeAndWait(() -> gui.frame.setVisible(false));
        // Opening and closing a plain connection is enough; the test sends no bytes over it.
        new Socket(InetAddress.getLoopbackAddress(), gui.socket.getLocalPort()).close();
        waitFor(() -> gui.frame.isVisible());
        assertTrue(gui.frame.isShowing());
    }
}
