/*
 * Builds the license manager window and keeps one running copy per machine through a fixed local
 * port. launch binds the port and hands the socket to GuiLauncher on the event thread. A later
 * launch that cannot bind connects to the port and returns, and ServerListenerThread in the
 * running copy turns that connection into raising the window. The constructor starts that
 * listener, builds the Swing components into fields, attaches listeners to them and queues a first
 * refresh. Refresh, activate and deactivate run as tasks on one single-thread executor, while
 * label changes are posted back to the event thread.
 */
package com.zalvolin.lm.ui;

import com.zalvolin.lm.LicenseManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GraphicsDevice;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class GUI {
    /**
     * The lock in launch and the wake-up connection both use this value, so every instance must
     * agree on it.
     */
    private static final int SINGLE_INSTANCE_PORT = 27483;
    
    public static void main(String[] args) {
        // Passing true gives the system look and feel and exit on close, because GuiLauncher uses
        // the one flag for both.
        launch(true);
    }
    
    public static void launch(boolean exitOnClose) {
        // The bound port acts as a single-instance lock; connecting to it wakes the running instance
        try {
            // Binding throws IOException while another process holds the port; on success the GUI
            // keeps the socket for the listener thread to accept on.
            ServerSocket ser = new ServerSocket(SINGLE_INSTANCE_PORT);
            ser.setReuseAddress(true);
            // Swing components must be created on the event thread, so construction is queued
            // there with the socket.
            EventQueue.invokeLater(new GuiLauncher(exitOnClose, ser));
        } catch (IOException e) {
            // Any bind failure lands here and is treated as another instance holding the port.
            System.out.println("Acme License Manager already running. Will bring that instance to the foreground.");
            try {
                // Connecting and closing at once is the whole signal, because the other instance's
                // listener only counts connections. A failed connect is ignored and this launch
                // still returns.
                new Socket("localhost", SINGLE_INSTANCE_PORT).close();
            } catch (IOException e2) {
                
            }
            return; // already running
        }
    }
    
    /**
     * With one worker thread, refresh, activate and deactivate tasks never overlap and run in the
     * order they were queued, away from the event thread.
     */
    Executor executor = Executors.newSingleThreadExecutor();

    /**
     * ServerListenerThread accepts on this bound socket and closes it when its loop ends.
     */
    final ServerSocket socket;

    /**
     * buildFrame uses this to choose between EXIT_ON_CLOSE and HIDE_ON_CLOSE.
     */
    private final boolean exitOnClose;
    
    public GUI(ServerSocket ser, boolean exitOnClose) {
        this.socket = ser;
        this.exitOnClose = exitOnClose;
        
        // The listener starts before the frame exists, so a wake-up this early finds frame null,
        // and ShowWindowTask checks for that.
        startListenerThread();
        buildFrame();
        // Must follow buildFrame, which creates the key field and buttons these listeners attach
        // to; called earlier, those fields would still be null.
        registerListeners();
        // The first license read is queued on the executor with errors false, so the window can
        // appear before it finishes.
        refreshAsync(false);
    }
    
    private void startListenerThread() {
        Thread t = new ServerListenerThread(this);
        // As a daemon, the thread blocked in accept does not by itself keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    // =========================================================================
    // Interface update methods
    // =========================================================================

    void updateLicenseView(boolean errors) {
        // The genuine check runs on whatever thread calls this, which is the event thread when
        // ShowWindowTask calls it. Only the label update is posted to the event thread.
        final boolean genuine = LicenseManager.checkGenuine(true);
        EventQueue.invokeLater(new LicenseViewUpdater(this, genuine, errors));
    }
    
    /**
     * Only queues a RefreshTask, so the caller returns at once and the work waits behind any task
     * already queued.
     */
    void refreshAsync(final boolean errors) {
        executor.execute(new RefreshTask(this, errors));
    }
    
    /**
     * The key is passed into the task as given and is used later on the executor thread.
     */
    void activate(final String productKey, final boolean errors) {
        executor.execute(new ActivateTask(this, productKey, errors));
    }
    
    void deactivate() {
        executor.execute(new DeactivateTask(this));
    }

    private void registerListeners() {
        productKeyField.addFocusListener(new KeyFieldFocusListener(this));
        productKeyField.addKeyListener(new KeyFieldKeyListener(this));
        refreshButton.addActionListener(new RefreshButtonListener(this));
        deactivateButton.addActionListener(new DeactivateListener(this));
    }

    /**
     * Package-private so DeviceChangeListener and ShowWindowTask can reach the window; stays null
     * until buildFrame assigns it.
     */
    JFrame frame;

    private void buildFrame() {
        frame = new JFrame("Acme License Manager");
        // Resizing is off, so the 700x300 size stays fixed. GuiLauncher later centers the window,
        // replacing the 100,100 position.
        frame.setBounds(100, 100, 700, 300);
        frame.setResizable(false);
        // HIDE_ON_CLOSE leaves the process and its port listener running, so a later launch can
        // bring the hidden window back.
        frame.setDefaultCloseOperation(exitOnClose ? JFrame.EXIT_ON_CLOSE : JFrame.HIDE_ON_CLOSE);
        // updateLogo is only called from this listener, so the logo label stays empty until a move
        // event reaches it.
        frame.addComponentListener(new DeviceChangeListener(this));
        
        // A JFrame content pane uses BorderLayout, so the link row goes south, the form goes in
        // the center and the logo goes west.
        Container contentPane = frame.getContentPane();
        
        JPanel linkPanel = createLinkPanel();
        contentPane.add(linkPanel, BorderLayout.SOUTH);
        
        JPanel mainPanel = new JPanel();
        frame.getContentPane().add(mainPanel, BorderLayout.CENTER);
        mainPanel.setLayout(new GridBagLayout());
        
        {
            JPanel formPanel = new JPanel();
            GridBagConstraints gbc_formPanel = new GridBagConstraints();
            gbc_formPanel.anchor = GridBagConstraints.NORTHWEST;
            // Weights of 1 give the form panel all spare space in the main panel.
            gbc_formPanel.weightx = 1.0f;
            gbc_formPanel.weighty = 1.0f;
            gbc_formPanel.fill = GridBagConstraints.BOTH;
            gbc_formPanel.gridx = 0;
            gbc_formPanel.gridy = 0;
            mainPanel.add(formPanel, gbc_formPanel);
            formPanel.setLayout(new GridBagLayout());
            formPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

            {
                JPanel keyPanel = createKeyPanel();
                GridBagConstraints gbc_keyPanel = new GridBagConstraints();
                gbc_keyPanel.anchor = GridBagConstraints.NORTHWEST;
                gbc_keyPanel.fill = GridBagConstraints.BOTH;
                gbc_keyPanel.gridx = 0;
                gbc_keyPanel.gridy = 0;
                // The key row spans both form columns, above the info and button cells that share
                // row 2.
                gbc_keyPanel.gridwidth = 2;
                formPanel.add(keyPanel, gbc_keyPanel);
            }
            {
                JSeparator separator = new JSeparator();
                GridBagConstraints gbc_separator = new GridBagConstraints();
                gbc_separator.anchor = GridBagConstraints.NORTHWEST;
                gbc_separator.fill = GridBagConstraints.BOTH;
                // Ten pixels above and below keep the line apart from the key row and the info
                // row.
                gbc_separator.insets = new Insets(10, 0, 10, 0);
                gbc_separator.gridx = 0;
                gbc_separator.gridy = 1;
                gbc_separator.gridwidth = 2;
                formPanel.add(separator, gbc_separator);
            }
            {
                GridBagConstraints gbc_infoPanel = new GridBagConstraints();
                gbc_infoPanel.insets = new Insets(0, 0, 5, 0);
                gbc_infoPanel.anchor = GridBagConstraints.CENTER;
                // The info cell takes the spare width and stays centered at its preferred size.
                // The button cell at column 1 has weight 0, so it keeps its own width at the
                // right.
                gbc_infoPanel.weightx = 1.0f;
                gbc_infoPanel.fill = GridBagConstraints.NONE;
                gbc_infoPanel.gridx = 0;
                gbc_infoPanel.gridy = 2;
                JPanel infoPanel = createInfoPanel();
                formPanel.add(infoPanel, gbc_infoPanel);
            }
            {
                GridBagConstraints gbc_buttonPanel = new GridBagConstraints();
                gbc_buttonPanel.insets = new Insets(0, 0, 5, 0);
                gbc_buttonPanel.anchor = GridBagConstraints.EAST;
                gbc_buttonPanel.fill = GridBagConstraints.HORIZONTAL;
                gbc_buttonPanel.gridx = 1;
                gbc_buttonPanel.gridy = 2;
                JPanel buttonPanel = createButtonPanel();
                formPanel.add(buttonPanel, gbc_buttonPanel);
            }
        }
        
        {
            JPanel leftPanel = new JPanel();
            frame.getContentPane().add(leftPanel, BorderLayout.WEST);
            leftPanel.setLayout(new BorderLayout(0, 0));
            leftPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

            // The empty text leaves room only for the icon that updateLogo sets.
            logoLabel = new JLabel("");
            leftPanel.add(logoLabel);
        }
    }
    
    private static JPanel createLinkPanel() {
        JPanel linkPanel = new JPanel();
        linkPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        // A new JPanel defaults to FlowLayout, which is why this cast holds. Setting another
        // layout before this line would make it throw ClassCastException.
        FlowLayout flowLayout = (FlowLayout) linkPanel.getLayout();
        flowLayout.setAlignment(FlowLayout.CENTER);
        // LinkLabel takes the displayed HTML text and the target URL as separate arguments.
        LinkLabel linkLabel = new LinkLabel("<html>Please see <a style=\"color: #0000aa;\">www.acme.example/buy</a> for licensing options</html>",
                "http://www.acme.example/buy");
        linkPanel.add(linkLabel);
        return linkPanel;
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        // The vertical box stacks Refresh above Deactivate, and center alignment keeps both
        // centered in the column.
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
        refreshButton = new JButton("Refresh");
        refreshButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        buttonPanel.add(refreshButton);
        deactivateButton = new JButton("Deactivate");
        deactivateButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        buttonPanel.add(deactivateButton);
        return buttonPanel;
    }

    /**
     * These are assigned in createInfoPanel and createButtonPanel. The package-private ones can
     * also be read and written by other classes in this package.
     */
    JLabel genuineLabel;
    private JButton refreshButton;
    JButton deactivateButton;
    JLabel keyLabel;
    JLabel expiryLabel;
    JLabel packageLabel;
    private JLabel logoLabel;

    private JPanel createInfoPanel() {
        JPanel infoPanel = new JPanel();
        infoPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        infoPanel.setLayout(new GridBagLayout());
        
        {
            JPanel infoGridPanel = new JPanel();
            GridBagConstraints gbc_infoGridPanel = new GridBagConstraints();
            gbc_infoGridPanel.insets = new Insets(0, 0, 5, 0);
            gbc_infoGridPanel.anchor = GridBagConstraints.WEST;
            gbc_infoGridPanel.fill = GridBagConstraints.BOTH;
            gbc_infoGridPanel.gridx = 0;
            gbc_infoGridPanel.gridy = 0;
            // weightx 1 lets the label grid use the info panel's width, while the WEST anchor
            // keeps it at the left.
            gbc_infoGridPanel.weightx = 1.0f;
            infoPanel.add(infoGridPanel, gbc_infoGridPanel);

            // Two columns: titles at x 0 anchored east toward their values, and values at x 1
            // anchored west. Rows 0 to 3 pair the genuine, key, expiry and package entries.
            infoGridPanel.setLayout(new GridBagLayout());
            
            {
                GridBagConstraints gbc_genuineTitleLabel = new GridBagConstraints();
                gbc_genuineTitleLabel.insets = new Insets(5, 5, 5, 5);
                gbc_genuineTitleLabel.anchor = GridBagConstraints.EAST;
                gbc_genuineTitleLabel.fill = GridBagConstraints.NONE;
                gbc_genuineTitleLabel.gridx = 0;
                gbc_genuineTitleLabel.gridy = 0;
                JLabel genuineTitleLabel = new JLabel("Genuine:");
                genuineTitleLabel.setHorizontalAlignment(SwingConstants.TRAILING);
                infoGridPanel.add(genuineTitleLabel, gbc_genuineTitleLabel);
            }
            {
                GridBagConstraints gbc_keyTitleLabel = new GridBagConstraints();
                gbc_keyTitleLabel.insets = new Insets(5, 5, 5, 5);
                gbc_keyTitleLabel.anchor = GridBagConstraints.EAST;
                gbc_keyTitleLabel.fill = GridBagConstraints.NONE;
                gbc_keyTitleLabel.gridx = 0;
                gbc_keyTitleLabel.gridy = 1;
                JLabel keyTitleLabel = new JLabel("Key:");
                keyTitleLabel.setHorizontalAlignment(SwingConstants.TRAILING);
                infoGridPanel.add(keyTitleLabel, gbc_keyTitleLabel);
            }
            {
                GridBagConstraints gbc_expiryTitleLabel = new GridBagConstraints();
                gbc_expiryTitleLabel.insets = new Insets(5, 5, 5, 5);
                gbc_expiryTitleLabel.anchor = GridBagConstraints.EAST;
                gbc_expiryTitleLabel.fill = GridBagConstraints.NONE;
                gbc_expiryTitleLabel.gridx = 0;
                gbc_expiryTitleLabel.gridy = 2;
                JLabel expiryTitleLabel = new JLabel("Valid until:");
                expiryTitleLabel.setHorizontalAlignment(SwingConstants.TRAILING);
                infoGridPanel.add(expiryTitleLabel, gbc_expiryTitleLabel);
            }
            {
                GridBagConstraints gbc_packageTitleLabel = new GridBagConstraints();
                gbc_packageTitleLabel.insets = new Insets(5, 5, 5, 5);
                gbc_packageTitleLabel.anchor = GridBagConstraints.EAST;
                gbc_packageTitleLabel.fill = GridBagConstraints.NONE;
                gbc_packageTitleLabel.gridx = 0;
                gbc_packageTitleLabel.gridy = 3;
                JLabel packageTitleLabel = new JLabel("Package:");
                packageTitleLabel.setHorizontalAlignment(SwingConstants.TRAILING);
                infoGridPanel.add(packageTitleLabel, gbc_packageTitleLabel);
            }
            {
                GridBagConstraints gbc_genuineLabel = new GridBagConstraints();
                gbc_genuineLabel.insets = new Insets(5, 5, 5, 5);
                gbc_genuineLabel.anchor = GridBagConstraints.WEST;
                gbc_genuineLabel.gridx = 1;
                gbc_genuineLabel.gridy = 0;
                genuineLabel = new JLabel("No");
                infoGridPanel.add(genuineLabel, gbc_genuineLabel);
            }
            {
                GridBagConstraints gbc_keyLabel = new GridBagConstraints();
                gbc_keyLabel.insets = new Insets(5, 5, 5, 5);
                gbc_keyLabel.anchor = GridBagConstraints.WEST;
                gbc_keyLabel.gridx = 1;
                gbc_keyLabel.gridy = 1;
                // The starting text also sets this label's first preferred width within the grid.
                keyLabel = new JLabel("0000-0000-0000-0000-0000-0000-0000");
                infoGridPanel.add(keyLabel, gbc_keyLabel);
            }
            {
                GridBagConstraints gbc_expiryLabel = new GridBagConstraints();
                gbc_expiryLabel.insets = new Insets(5, 5, 5, 5);
                gbc_expiryLabel.anchor = GridBagConstraints.WEST;
                gbc_expiryLabel.gridx = 1;
                gbc_expiryLabel.gridy = 2;
                expiryLabel = new JLabel("2014-12-31");
                infoGridPanel.add(expiryLabel, gbc_expiryLabel);
            }
            {
                GridBagConstraints gbc_packageLabel = new GridBagConstraints();
                gbc_packageLabel.insets = new Insets(5, 5, 5, 5);
                gbc_packageLabel.anchor = GridBagConstraints.WEST;
                gbc_packageLabel.gridx = 1;
                gbc_packageLabel.gridy = 3;
                packageLabel = new JLabel("Beta"); 
                infoGridPanel.add(packageLabel, gbc_packageLabel);
            }
        }
        return infoPanel;
    }

    private JPanel createKeyPanel() {
        JPanel keyPanel = new JPanel();
        keyPanel.setLayout(new GridBagLayout());
        {
            JLabel productKeyTitleLabel = new JLabel("Product key:");
            GridBagConstraints gbc_productKeyTitleLabel = new GridBagConstraints();
            gbc_productKeyTitleLabel.anchor = GridBagConstraints.EAST;
            gbc_productKeyTitleLabel.fill = GridBagConstraints.HORIZONTAL;
            gbc_productKeyTitleLabel.insets = new Insets(0, 0, 5, 5);
            gbc_productKeyTitleLabel.gridx = 0;
            gbc_productKeyTitleLabel.gridy = 0;
            keyPanel.add(productKeyTitleLabel, gbc_productKeyTitleLabel);
        }
        {
            productKeyField = new JTextField();
            GridBagConstraints gbc_productKeyField = new GridBagConstraints();
            // NONE keeps the field at the width set by setColumns instead of stretching it to the
            // cell.
            gbc_productKeyField.fill = GridBagConstraints.NONE;
            gbc_productKeyField.insets = new Insets(0, 0, 5, 0);
            gbc_productKeyField.gridx = 1;
            gbc_productKeyField.gridy = 0;
            keyPanel.add(productKeyField, gbc_productKeyField);
            // Twenty-three columns sets the field's preferred width from the font; it does not
            // limit how many characters can be typed.
            productKeyField.setColumns(23);
        }
        return keyPanel;
    }

    JTextField productKeyField;

    /**
     * The device's concrete class is searched for a declared field named scale. Only an Integer
     * holding exactly 2 counts as high DPI, so 1, 3 or a non-Integer value gives false.
     */
    private static boolean isHighDpi(GraphicsDevice gd) {
        try {
            Field scale = gd.getClass().getDeclaredField("scale");
            if (scale != null) {
                // The field is not public, so access must be forced before get can read it.
                scale.setAccessible(true);
                Object o = scale.get(gd);
                if (o instanceof Integer && ((Integer) o).intValue() == 2) {
                    return true;
                }
            }
        } catch (Exception e) {
            // No readable scale field: treat as a normal-resolution device
        }
        return false;
    }
    
    /**
     * A scale-2 device gets the double-size image wrapped in HiDpiIcon; any other device gets the
     * plain image as an ImageIcon.
     */
    protected final void updateLogo(GraphicsDevice gd) {
        if (isHighDpi(gd)) {
            logoLabel.setIcon(new HiDpiIcon(GUI.class.getResource("/images/logo@2x.png")));
        } else {
            logoLabel.setIcon(new ImageIcon(GUI.class.getResource("/images/logo.png")));
        }
    }
}
