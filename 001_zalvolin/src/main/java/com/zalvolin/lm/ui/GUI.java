/*
 * Builds and runs a single-instance Swing window that shows the current license's genuine flag,
 * key, expiry date and package, and lets the user enter a key, refresh or deactivate. launch()
 * binds a fixed local TCP port; on success the bound ServerSocket goes to GuiStarter on the event
 * thread, and on failure a brief connection to that port is the only signal sent to the running
 * instance. The constructor starts a daemon listener thread on the socket, builds the components,
 * wires the listeners, then queues a license check. All license work goes through one
 * single-thread executor, and results return to Swing through EventQueue.invokeLater.
 */
package com.zalvolin.lm.ui;

import com.zalvolin.lm.LicenseManager;

import java.awt.BorderLayout;
import java.awt.Component;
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

/**
 * License Manager GUI.
 */
public class GUI {
    
    /**
     * Binding this port is what makes a process the running instance; a second launch finds it
     * taken and falls into the catch branch of launch().
     */
    private static final int port = 27483;
    
    /**
     * The UI frame.
     */
    JFrame frame;
    
    /**
     * The text field where the user enters the product key.
     */
    JTextField keyField;
    
    /**
     * Created empty in initComponents; it shows nothing until updateLogo sets an icon.
     */
    private JLabel logoLabel;
    /**
     * The package field in the current license.
     */
    JLabel packageLabel;
    /**
     * Created in initComponents and wired to RefreshAction in addListeners.
     */
    private JButton refreshButton;
    /**
     * The button that will deactivate the license.
     */
    JButton deactivateButton;
    /**
     * The key field in the current license.
     */
    JLabel keyLabel;
    /**
     * The genuine field in the current license.
     */
    JLabel genuineLabel;
    /**
     * The valid until field in the current license.
     */
    JLabel validUntilLabel;

    /**
     * A single worker thread runs the check, activate and deactivate tasks one at a time, in the
     * order they were submitted, so they never overlap and never block the event thread.
     */
    Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Reads a declared field named "scale" from the device's runtime class by reflection and
     * answers true only when it holds the Integer 2. A missing field, a refused access or any
     * other exception ends in the catch and gives false.
     */
    private static boolean isRetinaScale(GraphicsDevice dev) {
        try {
            Field scaleField = dev.getClass().getDeclaredField("scale");
            if (scaleField == null) {
                // not supported by JVM
                return false;
            }
            // Lets the read go ahead even if the field is not public; if the runtime refuses, the
            // exception is caught and the result is false.
            scaleField.setAccessible(true);
            Object scale = scaleField.get(dev);
            // A scale stored as any type other than Integer is treated as a normal screen.
            if (!(scale instanceof Integer)) {
                return false;
            }
            int value = ((Integer)scale).intValue();
            // For example, a value of 2 gives true, while 1 or 3 gives false.
            if (2 == value) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    protected final void updateLogo(GraphicsDevice gd) {
        if (isRetinaScale(gd)) {
            // runs on retina screen
            logoLabel.setIcon(new ScaledImageIcon(GUI.class.getResource("/images/logo@2x.png")));
        } else {
            // runs in non retina screen
            logoLabel.setIcon(new ImageIcon(GUI.class.getResource("/images/logo.png")));
        }
    }
    
    /**
     * Main method, launches the UI.
     */
    public static void main (final String[] args) {
        // Delegates so that both entry points share the single-instance check.
        launch();
    }

    /**
     * Launches the UI if not running.
     */
    public static void launch() {
        // If the bind succeeds, no other process holds the port, so this process becomes the
        // running instance.
        try {
            //Create a listener socket
            ServerSocket listenerSocket = new ServerSocket(port);
            listenerSocket.setReuseAddress(true);
            
            // The socket stays open inside the GUI, which keeps the port held for as long as this
            // instance lives. The window itself is built on the event thread.
            EventQueue.invokeLater(new GuiStarter(listenerSocket));
        } catch (IOException e) {
            //An instance of the License Manager is already running, raise that one.
            System.out.println("Acme License Manager already running. Will bring that instance to the foreground.");
            try {
                // The connection is opened and closed at once; connecting is the whole message. If
                // it fails, the error is ignored and this process just ends launch().
                Socket socket = new Socket("localhost", port);
                socket.close();
            } catch (IOException e2) {
            }
        }
    }
    
    /*
     * Server socket that makes sure there is only one instance running.
     */
    final ServerSocket serverSocket;

    /**
     * Constructor, binds the GUI components and adds accessing listeners.
     */
    public GUI(ServerSocket serverSocket) {
        // Assigned first, before the listener thread that is given this GUI is started.
        this.serverSocket = serverSocket;
        // The listener starts before the components exist, so a signal that arrives this early
        // finds frame still null; FrontRaiser checks for that.
        startSocketListener();
        
        // Bind the components, layout and buttons
        initComponents();
        // Must follow initComponents, because it dereferences keyField and the buttons that are
        // created there.
        addListeners();
        
        // A non-forced first check is queued on the executor, so the constructor, which runs on
        // the event thread, returns without waiting for it.
        checkLicenseAsync(false);
    }

    /*
     * Initiates the listener thread.
     */
    private void startSocketListener() {
        // As a daemon, this thread does not keep the JVM alive once every non-daemon thread has
        // ended.
        Thread socketListener = new SocketListenerThread(this);
        socketListener.setDaemon(true);
        socketListener.start();
    }

    /**
     * Calls checkLicense(true) on the calling thread and blocks until it returns, then posts
     * UpdateViewTask with the result and the force flag to the event thread, where Swing
     * components may be changed.
     */
    void refreshLicense(boolean force) {
        boolean genuine = LicenseManager.checkLicense(true);
        EventQueue.invokeLater(new UpdateViewTask(this, genuine, force));
    }
    
    void checkLicenseAsync(boolean force) {
        // Queued behind any earlier task, so a check submitted after an activation sees that
        // activation's result.
        executor.execute(new LicenseCheckTask(this, force));
    }
    
    void activateKeyAsync(String key, boolean silent) {
        // Runs on the executor, in order with the other license tasks.
        executor.execute(new ActivateKeyTask(this, key, silent));
    }
    
    void deactivateAsync() {
        // The DeactivateTask itself reports errors and asks for a refresh when it ends.
        executor.execute(new DeactivateTask(this));
    }

    /**
     * Each listener gets this GUI so it can reach the fields and the async methods.
     */
    private void addListeners() {
        keyField.addFocusListener(new KeyFieldFocusListener(this));
        keyField.addKeyListener(new KeyFieldKeyListener(this));
        refreshButton.addActionListener(new RefreshAction(this));
        deactivateButton.addActionListener(new DeactivateAction(this));
    }

    /**
     * Lays out the frame with BorderLayout: the licensing link in SOUTH, the key entry, license
     * data and buttons in CENTER, and the logo in WEST. It assigns keyField, the four value
     * labels, both buttons and logoLabel.
     */
    private void initComponents() {
        frame = new JFrame("Acme License Manager");
        // Placed at (100, 100) with size 700×300; GuiStarter later centers it on screen.
        frame.setBounds(100, 100, 700, 300);
        frame.setResizable(false);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.addComponentListener(new FrameListener(this));
        
        JPanel southPanel = new JPanel();
        southPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        // The cast depends on a new JPanel's default FlowLayout.
        FlowLayout southLayout = (FlowLayout) southPanel.getLayout();
        southLayout.setAlignment(FlowLayout.CENTER);
        // The label shows HTML text and is given the target URL as a separate argument.
        JLabel lblCommercialLicense = new LicenseLinkLabel("<html>Please see <a style=\"color: #0000aa;\">" + 
                "www.acme.example/buy</a> for licensing options</html>",
                "http://www.acme.example/buy");
        southPanel.add(lblCommercialLicense);
        frame.getContentPane().add(southPanel, BorderLayout.SOUTH);
        
        JPanel centerPanel = new JPanel();
        frame.getContentPane().add(centerPanel, BorderLayout.CENTER);
        // itemPanel fills the single cell with weights 1 and 1 and fill BOTH, so it takes all the
        // space in the center.
        centerPanel.setLayout(new GridBagLayout());
        
        JPanel itemPanel = new JPanel();
        GridBagConstraints gbc_itemPanel = new GridBagConstraints();
        gbc_itemPanel.anchor = GridBagConstraints.NORTHWEST;
        gbc_itemPanel.weightx = 1;
        gbc_itemPanel.weighty = 1;
        gbc_itemPanel.fill = GridBagConstraints.BOTH;
        gbc_itemPanel.gridx = 0;
        gbc_itemPanel.gridy = 0;
        centerPanel.add(itemPanel, gbc_itemPanel);
        
        itemPanel.setLayout(new GridBagLayout());
        itemPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        
        GridBagConstraints gbc_subPanel = new GridBagConstraints();
        gbc_subPanel.anchor = GridBagConstraints.NORTHWEST;
        gbc_subPanel.fill = GridBagConstraints.BOTH;
        gbc_subPanel.gridx = 0;
        gbc_subPanel.gridy = 0;
        // The key row spans both columns of itemPanel, above the license data and the buttons.
        gbc_subPanel.gridwidth = 2;
        
        // g, g2 and g3 all refer to this; fields are set through them.
        GUI g = this;
        JPanel subPanel = new JPanel();
        subPanel.setLayout(new GridBagLayout());
        
        JLabel lblproductKey = new JLabel("Product key:");
        GridBagConstraints gbc_lblproductKey = new GridBagConstraints();
        gbc_lblproductKey.anchor = GridBagConstraints.EAST;
        gbc_lblproductKey.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblproductKey.insets = new Insets(0, 0, 5, 5);
        gbc_lblproductKey.gridx = 0;
        gbc_lblproductKey.gridy = 0;
        subPanel.add(lblproductKey, gbc_lblproductKey);
        
        g.keyField = new JTextField();
        GridBagConstraints gbc_keyField = new GridBagConstraints();
        gbc_keyField.fill = GridBagConstraints.NONE;
        gbc_keyField.insets = new Insets(0, 0, 5, 0);
        gbc_keyField.gridx = 1;
        gbc_keyField.gridy = 0;
        subPanel.add(g.keyField, gbc_keyField);
        // A width of 23 columns sets the field's preferred width. Because fill is NONE, the field
        // keeps that width.
        g.keyField.setColumns(23);
        
        itemPanel.add(subPanel, gbc_subPanel);
        
        JSeparator separator = new JSeparator();
        GridBagConstraints gbc_separator = new GridBagConstraints();
        gbc_separator.anchor = GridBagConstraints.NORTHWEST;
        gbc_separator.fill = GridBagConstraints.BOTH;
        // The separator sits in row 1 across both columns, with 10 pixels of space above and
        // below.
        gbc_separator.insets = new Insets(10, 0, 10, 0);
        gbc_separator.gridx = 0;
        gbc_separator.gridy = 1;
        gbc_separator.gridwidth = 2;
        itemPanel.add(separator, gbc_separator);
        
        GridBagConstraints gbc_panel = new GridBagConstraints();
        gbc_panel.insets = new Insets(0, 0, 5, 0);
        gbc_panel.anchor = GridBagConstraints.CENTER;
        // Column 0 has weight 1.0, so any spare width goes to the license data and not to the
        // button column.
        gbc_panel.weightx = 1.0;
        gbc_panel.fill = GridBagConstraints.NONE;
        gbc_panel.gridx = 0;
        gbc_panel.gridy = 2;
        
        GUI g2 = this;
        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        panel.setLayout(new GridBagLayout());

        JPanel data = new JPanel();
        GridBagConstraints gbc_data = new GridBagConstraints();
        gbc_data.insets = new Insets(0, 0, 5, 0);
        gbc_data.anchor = GridBagConstraints.WEST;
        gbc_data.fill = GridBagConstraints.BOTH;
        gbc_data.gridx = 0;
        gbc_data.gridy = 0;
        gbc_data.weightx = 1.0;
        panel.add(data, gbc_data);
        data.setLayout(new GridBagLayout());
        
        // One constraints object is reused for all eight labels. GridBagLayout copies the
        // constraints when a component is added, so changing gridx and gridy afterwards does not
        // move components already placed.
        GridBagConstraints gbc_lblNewLabel          = new GridBagConstraints();
        gbc_lblNewLabel.insets = new Insets(5, 5, 5, 5);
        gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
        gbc_lblNewLabel.fill = GridBagConstraints.NONE;
        gbc_lblNewLabel.gridx = 0;
        gbc_lblNewLabel.gridy = 0;
        JLabel lblNewLabel = new JLabel("Genuine:");
        lblNewLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        data.add(lblNewLabel, gbc_lblNewLabel);
        
        JLabel lblKey = new JLabel("Key:");
        lblKey.setHorizontalAlignment(SwingConstants.TRAILING);
        gbc_lblNewLabel.gridx = 0;
        gbc_lblNewLabel.gridy = 1;
        data.add(lblKey, gbc_lblNewLabel);
        
        JLabel lblValidUntil = new JLabel("Valid until:");
        lblValidUntil.setHorizontalAlignment(SwingConstants.TRAILING);
        gbc_lblNewLabel.gridx = 0;
        gbc_lblNewLabel.gridy = 2;
        data.add(lblValidUntil, gbc_lblNewLabel);
        
        JLabel lblPackage = new JLabel("Package:");
        lblPackage.setHorizontalAlignment(SwingConstants.TRAILING);
        gbc_lblNewLabel.gridx = 0;
        gbc_lblNewLabel.gridy = 3;
        data.add(lblPackage, gbc_lblNewLabel);

        // Captions in column 0 are anchored EAST and values in column 1 WEST, so each caption
        // lines up against its value.
        gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
        // The value labels are kept in fields so that code outside this method can change their
        // text; the strings here are only the initial display.
        g2.genuineLabel = new JLabel("No");
        gbc_lblNewLabel.gridx = 1;
        gbc_lblNewLabel.gridy = 0;
        data.add(g2.genuineLabel, gbc_lblNewLabel);
        
        g2.keyLabel = new JLabel("0000-0000-0000-0000-0000-0000-0000");
        gbc_lblNewLabel.gridx = 1;
        gbc_lblNewLabel.gridy = 1;
        data.add(g2.keyLabel, gbc_lblNewLabel);
        
        g2.validUntilLabel = new JLabel("2014-12-31");
        gbc_lblNewLabel.gridx = 1;
        gbc_lblNewLabel.gridy = 2;
        data.add(g2.validUntilLabel, gbc_lblNewLabel);
        
        g2.packageLabel = new JLabel("Beta");
        gbc_lblNewLabel.gridx = 1;
        gbc_lblNewLabel.gridy = 3;
        data.add(g2.packageLabel, gbc_lblNewLabel);
        
        itemPanel.add(panel, gbc_panel);
        
        GridBagConstraints gbc_panel_1 = new GridBagConstraints();
        gbc_panel_1.insets = new Insets(0, 0, 5, 0);
        gbc_panel_1.anchor = GridBagConstraints.EAST;
        gbc_panel_1.fill = GridBagConstraints.HORIZONTAL;
        // Column 1 of row 2 holds the buttons, anchored EAST, beside the license data.
        gbc_panel_1.gridx = 1;
        gbc_panel_1.gridy = 2;
        
        GUI g3 = this;
        JPanel panel_1 = new JPanel();
        // The buttons stack vertically, and with CENTER_ALIGNMENT they line up on a shared center
        // line.
        panel_1.setLayout(new BoxLayout(panel_1, BoxLayout.Y_AXIS));

        g3.refreshButton = new JButton("Refresh");
        g3.refreshButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel_1.add(g3.refreshButton);

        g3.deactivateButton = new JButton("Deactivate");
        g3.deactivateButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel_1.add(g3.deactivateButton);
        
        itemPanel.add(panel_1, gbc_panel_1);
        
        JPanel westPanel = new JPanel();
        frame.getContentPane().add(westPanel, BorderLayout.WEST);
        westPanel.setLayout(new BorderLayout(0, 0));
        westPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // Added to the WEST region with no text, so the area shows only the logo once updateLogo
        // runs.
        logoLabel = new JLabel("");
        westPanel.add(logoLabel);
    }

    /*
     * Footer panel with the licensing link.
     */
    private static JPanel createFooterPanel() {
        // Builds the same footer as the SOUTH panel in initComponents and returns it without
        // adding it to the frame.
        JPanel southPanel = new JPanel();
        southPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        FlowLayout southLayout = (FlowLayout) southPanel.getLayout();
        southLayout.setAlignment(FlowLayout.CENTER);
        JLabel lblCommercialLicense = new LicenseLinkLabel("<html>Please see <a style=\"color: #0000aa;\">" + 
                "www.acme.example/buy</a> for licensing options</html>",
                "http://www.acme.example/buy");
        southPanel.add(lblCommercialLicense);
        return southPanel;
    }

    /*
     * Panel with the refresh and deactivate buttons.
     */
    private JPanel createButtonPanel() {
        // Assigns new instances to refreshButton and deactivateButton, replacing any earlier ones.
        // Listeners attach only to the instances present when addListeners runs.
        GUI g3 = this;
        JPanel panel_1 = new JPanel();
        panel_1.setLayout(new BoxLayout(panel_1, BoxLayout.Y_AXIS));

        g3.refreshButton = new JButton("Refresh");
        g3.refreshButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel_1.add(g3.refreshButton);

        g3.deactivateButton = new JButton("Deactivate");
        g3.deactivateButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        panel_1.add(g3.deactivateButton);
        return panel_1;
    }

    /*
     * Panel showing the fields of the current license.
     */
    private JPanel createLicensePanel() {
        // Builds the same license data grid as initComponents and reassigns genuineLabel,
        // keyLabel, validUntilLabel and packageLabel to the new labels.
        JPanel panel = new JPanel();
        panel.setBorder(new EmptyBorder(10, 10, 10, 10));
        panel.setLayout(new GridBagLayout());

        JPanel data = new JPanel();
        GridBagConstraints gbc_data = new GridBagConstraints();
        gbc_data.insets = new Insets(0, 0, 5, 0);
        gbc_data.anchor = GridBagConstraints.WEST;
        gbc_data.fill = GridBagConstraints.BOTH;
        gbc_data.gridx = 0;
        gbc_data.gridy = 0;
        gbc_data.weightx = 1.0;
        panel.add(data, gbc_data);
        data.setLayout(new GridBagLayout());
        
        GridBagConstraints gbc_lblNewLabel          = new GridBagConstraints();
        gbc_lblNewLabel.insets = new Insets(5, 5, 5, 5);
        gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
        gbc_lblNewLabel.fill = GridBagConstraints.NONE;
        gbc_lblNewLabel.gridx = 0;
        gbc_lblNewLabel.gridy = 0;
        JLabel lblNewLabel = new JLabel("Genuine:");
        lblNewLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        data.add(lblNewLabel, gbc_lblNewLabel);
        
        JLabel lblKey = new JLabel("Key:");
        lblKey.setHorizontalAlignment(SwingConstants.TRAILING);
        gbc_lblNewLabel.gridx = 0;
        gbc_lblNewLabel.gridy = 1;
        data.add(lblKey, gbc_lblNewLabel);
        
        JLabel lblValidUntil = new JLabel("Valid until:");
        lblValidUntil.setHorizontalAlignment(SwingConstants.TRAILING);
        gbc_lblNewLabel.gridx = 0;
        gbc_lblNewLabel.gridy = 2;
        data.add(lblValidUntil, gbc_lblNewLabel);
        
        JLabel lblPackage = new JLabel("Package:");
        lblPackage.setHorizontalAlignment(SwingConstants.TRAILING);
        gbc_lblNewLabel.gridx = 0;
        gbc_lblNewLabel.gridy = 3;
        data.add(lblPackage, gbc_lblNewLabel);

        gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
        genuineLabel = new JLabel("No");
        gbc_lblNewLabel.gridx = 1;
        gbc_lblNewLabel.gridy = 0;
        data.add(genuineLabel, gbc_lblNewLabel);
        
        keyLabel = new JLabel("0000-0000-0000-0000-0000-0000-0000");
        gbc_lblNewLabel.gridx = 1;
        gbc_lblNewLabel.gridy = 1;
        data.add(keyLabel, gbc_lblNewLabel);
        
        validUntilLabel = new JLabel("2014-12-31");
        gbc_lblNewLabel.gridx = 1;
        gbc_lblNewLabel.gridy = 2;
        data.add(validUntilLabel, gbc_lblNewLabel);
        
        packageLabel = new JLabel("Beta");
        gbc_lblNewLabel.gridx = 1;
        gbc_lblNewLabel.gridy = 3;
        data.add(packageLabel, gbc_lblNewLabel);
        return panel;
    }

    /*
     * Panel with the product key label and field.
     */
    private JPanel createKeyPanel() {
        // Builds the same key row as initComponents and replaces keyField with a new 23-column
        // text field.
        JPanel subPanel = new JPanel();
        subPanel.setLayout(new GridBagLayout());
        
        JLabel lblproductKey = new JLabel("Product key:");
        GridBagConstraints gbc_lblproductKey = new GridBagConstraints();
        gbc_lblproductKey.anchor = GridBagConstraints.EAST;
        gbc_lblproductKey.fill = GridBagConstraints.HORIZONTAL;
        gbc_lblproductKey.insets = new Insets(0, 0, 5, 5);
        gbc_lblproductKey.gridx = 0;
        gbc_lblproductKey.gridy = 0;
        subPanel.add(lblproductKey, gbc_lblproductKey);
        
        keyField = new JTextField();
        GridBagConstraints gbc_keyField = new GridBagConstraints();
        gbc_keyField.fill = GridBagConstraints.NONE;
        gbc_keyField.insets = new Insets(0, 0, 5, 0);
        gbc_keyField.gridx = 1;
        gbc_keyField.gridy = 0;
        subPanel.add(keyField, gbc_keyField);
        keyField.setColumns(23);
        return subPanel;
    }
}
