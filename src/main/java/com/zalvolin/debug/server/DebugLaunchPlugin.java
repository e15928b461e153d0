/*
 * Attaches a debugger to a launched app when the config asks for debugging. Before launch it
 * checks the license, starts logging, checks that the JDWP port is free, reads the executable's
 * symbols and data section in the background, and adds runtime flags so the app waits for resume
 * and reports its debug port. After launch a daemon thread runs; attachWhenReady waits for
 * appLauncherInfo and debugPort to be filled in, while waitForPortAndAttach polls a temp port
 * file. Both then build a Debugger, serve it over JDWP and resume the app once the client goes
 * quiet. cleanup interrupts and joins that thread.
 */
package com.zalvolin.debug.server;

import com.zalvolin.debug.compiler.CompilerConfig;
import com.zalvolin.debug.server.channel.Debugger;
import com.zalvolin.debug.server.channel.SoftThread;
import com.zalvolin.debug.server.jdwp.JdwpClient;
import com.zalvolin.debug.server.jdwp.JdwpDebugServer;
import com.zalvolin.debug.server.jdwp.SocketTransport;
import com.zalvolin.debug.server.dispatch.SoftVmInterface;
import com.zalvolin.debug.server.memory.ExecutableMemoryAccess;
import com.zalvolin.debug.server.memory.ExecutableSymbolLookup;
import com.zalvolin.lm.Feature;
import com.zalvolin.lm.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import org.robovm.compiler.config.Config;
import org.robovm.compiler.plugin.LaunchPlugin;
import org.robovm.compiler.plugin.PluginArgument;
import org.robovm.compiler.plugin.PluginArguments;
import org.robovm.compiler.target.LaunchParameters;
import org.robovm.compiler.target.Target;
import org.robovm.compiler.target.ios.IOSDeviceLaunchParameters;
import org.robovm.compiler.target.ios.IOSTarget;
import org.robovm.libimobiledevice.util.AppLauncherCallback;

public class DebugLaunchPlugin extends LaunchPlugin {

    /**
     * Upper bound of 30 seconds for the port file to get content; waitForPortAndAttach converts it
     * to nanoseconds.
     */
    private static final int PORT_TIMEOUT_MS = 30 * 1000;
    /**
     * Upper bound of 30 seconds for the device launch info and debug port to arrive, unless GDB
     * forwarding is on.
     */
    private static final int LAUNCH_TIMEOUT_MS = 30 * 1000;
    /**
     * How long the JDWP server must see no activity before the app is resumed.
     */
    private static final int SETTLE_TIME_MS = 1 * 1000;

    private static final String LOG_TAG = "DebugLaunchPlugin";

    /**
     * Null when the proxy class can't be loaded; the jdwpanalyzer argument is offered and honoured
     * only when it is non-null.
     */
    static final Class JDWP_PROXY_CLASS;

    static {
        Class clazz = null;
        try {
            // Catching Throwable means linkage errors as well as ClassNotFoundException leave the
            // field null instead of failing class init.
            clazz = Class.forName("com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.JDWPProxy");
        } catch (Throwable ignored) {
        }
        JDWP_PROXY_CLASS = clazz;
    }

    /**
     * Volatile because attachWhenReady polls these from the plugin thread while they are written
     * elsewhere; -1 and null mean "not yet known".
     */
    volatile AppLauncherCallback.AppLauncherInfo appLauncherInfo;
    volatile int debugPort = -1;
    private Thread pluginThread;
    /**
     * Each setUp submits two tasks here, one for the symbol table and one for the data section.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(4);
    /**
     * Joined with get() in the attach methods, so the executable is read while the app starts up.
     */
    private volatile Future<ExecutableSymbolLookup> symbolTableFuture;
    private volatile Future<ExecutableMemoryAccess> memoryAccessFuture;

    /**
     * Holds the file from which the debug server will read the debug port
     */
    private File portFile;

    @Override
    public PluginArguments getArguments() {
        ArrayList<PluginArgument> args = new ArrayList<>();
        args.addAll(Arrays.asList(new PluginArgument("jdwpport", "<port>", "The port the debugger will listen for a JWDP connection, 12345 by" +
                " default. Or the JDWP server port to connect to if clientMode is set."),
                new PluginArgument("clientmode", "Starts the debugger in JDWP client mode. It will try to connect to the specified JDWP" +
                        " server port"),
                new PluginArgument("logdir", "<dir>", "Dir to log all debugger communication to, defaults to -tmp dir."),
                new PluginArgument("logconsole", "Log all debugger communication to the console."),
                new PluginArgument("forwardgdb", "Forwards GDB protocol traffic for on-device debugging, defaults to false")));
        // The analyzer option is only listed when its proxy class is on the classpath.
        if (JDWP_PROXY_CLASS != null) {
            args.add(new PluginArgument("jdwpanalyzer", "Start the JDWP analyzer."));
        }
        return new PluginArguments("debug", args);
    }

    @Override
    public void beforeLaunch(Config config, LaunchParameters launchParameters) {
        // Non-debug launches pass through untouched.
        if (!config.isDebug()) {
            return;
        }

        if (!LicenseManager.isFeatureLicensed(Feature.Debugger)) {
            LicenseManager.throwUnlicensed(Feature.Debugger);
            // Returns in case throwUnlicensed comes back without throwing, so setUp never runs
            // unlicensed.
            return;
        }
        setUp(config, launchParameters);
    }

    /**
     * What beforeLaunch does once licensed: logging, the port file, reading the executable, the runtime flags.
     */
    void setUp(Config config, LaunchParameters launchParameters) {
        // Stops any plugin thread left from an earlier launch and clears the launch fields, so
        // attachWhenReady can't act on a stale port or device.
        cleanup();
        appLauncherInfo = null;
        debugPort = -1;

        startLogging(config);

        // Double-check that the JDWP port is not already in use
        if (!isClientMode(config)) {
            try {
                // Binding the port here makes a busy port fail before launch rather than after the
                // app is already waiting.
                new SocketTransport(getJdwpPort(config));
            } catch (Throwable t) {
                throw new DebuggerException("JDWP port " + getJdwpPort(config) + " " +
                        "already in use!", t);
            }
        }

        portFile = null;
        try {
            // The port file is made before launch so its path can go into the runtime's flag; an
            // empty file means the runtime hasn't written yet.
            portFile = File.createTempFile("port", ".log");
        } catch (IOException e) {
            throw new DebuggerException("Couldn't create port file", e);
        }

        // The executable is read from the tmp dir when install is skipped, otherwise from the
        // install dir; both attach methods use the same rule.
        final File installDir = config.isSkipInstall() ? config.getTmpDir() : config.getInstallDir();
        final File lib = new File(installDir, config.getExecutableName());
        this.symbolTableFuture = executor.submit(new SymbolTableReader(lib));
        this.memoryAccessFuture = executor.submit(new DataSectionReader(config, lib));

        Target platform = config.getTarget();
        // Each flag is inserted at index 0, so the last one added ends up first: the result is
        // PrintDebugPort, EnableHooks, WaitForResume, then the user's arguments.
        launchParameters.getArguments().add(0, "-rvm:WaitForResume");
        launchParameters.getArguments().add(0, "-rvm:EnableHooks");

        // when on-device debugging, attach when the app is launched.
        if (platform instanceof IOSTarget && IOSTarget.isDeviceArch(platform.getArch())) {
            // A device-arch iOS target is assumed to come with device launch parameters; this cast
            // throws if it doesn't.
            final IOSDeviceLaunchParameters p = (IOSDeviceLaunchParameters) launchParameters;
            if (isForwardGdb(config)) {
                // findFreePort may give -1 if no socket can be bound.
                p.setForwardPort(findFreePort());
            }
            launchParameters.getArguments().add(0, "-rvm:PrintDebugPort");
            // The listener gets this plugin, which lets it reach the package-visible
            // appLauncherInfo and debugPort fields.
            p.setAppLauncherCallback(new AppLaunchListener(this));
        } else {
            // otherwise the runtime writes its debug port to the port file
            launchParameters.getArguments().add(0, "-rvm:PrintDebugPort=" + portFile.getAbsolutePath());
        }
    }

    @Override
    public void afterLaunch(Config config, LaunchParameters launchParameters, Process launchProcess) {
        if (!config.isDebug()) {
            return;
        }

        // The daemon flag keeps this thread from holding the JVM open; cleanup reaches it through
        // pluginThread.
        pluginThread = new Thread(new PluginRunnable(this, config, launchParameters));
        pluginThread.setName("SoftDebugLaunchPlugin Thread");
        pluginThread.setDaemon(true);
        pluginThread.start();
    }

    @SneakyThrows
    protected final void attachWhenReady(final Config config) {
        // The deadline is measured from entry, so 30 s become 30,000,000,000 ns below.
        long start = System.nanoTime();

        while (true) {
            // Both the device info and the debug port are needed; either alone keeps polling every
            // 10 ms.
            if (appLauncherInfo != null && this.debugPort != -1) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                // An interrupt from cleanup ends the wait with an exception instead of attaching.
                throw new DebuggerException(ex);
            }
            // With GDB forwarding the wait has no deadline and ends only on data or interrupt.
            if (!isForwardGdb(config)) {
                if (System.nanoTime() - start > LAUNCH_TIMEOUT_MS * 1_000_000L) {
                    throw new DebuggerException("Couldn't connect to device");
                }
            }
        }

        final File installDir = config.isSkipInstall() ? config.getTmpDir() : config.getInstallDir();
        final File lib = new File(installDir, config.getExecutableName());
        // get() blocks until the background reads finish; a failure inside them surfaces as
        // ExecutionException. The device from the launch info is passed here, unlike the port-file
        // path, which passes null.
        try (Debugger debugger = new Debugger(new CompilerConfig(config), lib, symbolTableFuture.get(), memoryAccessFuture.get(),
                config.getOs(), config.getArch(), this.debugPort, appLauncherInfo.getDevice())) {
            debugViaJdwp(config, debugger);
        } catch (ExecutionException e) {
            throw new DebuggerException(e);
        }
    }

    @SneakyThrows
    protected final void waitForPortAndAttach(final Config config) {
        // Reads the port file
        int port = -1;

        // read the port file
        final File installDir = config.isSkipInstall() ? config.getTmpDir() : config.getInstallDir();
        final File lib = new File(installDir, config.getExecutableName());
        final long timeout = System.nanoTime() + PORT_TIMEOUT_MS * 1_000_000L;
        long start = System.nanoTime();
        do {
            // When the thread is interrupted or no port file exists, the loop falls through with
            // port still -1 and ends in the exception below.
            if (!Thread.currentThread().isInterrupted() && portFile != null) {
                if (portFile.exists() && portFile.length() > 0) {
                    // Newly created port files may be empty. Try again if we get nothing.
                    byte[] portBytes = Files.readAllBytes(portFile.toPath());
                    // The file must hold just the decimal port, for example "5005", giving port
                    // 5005.
                    port = Integer.parseInt(new String(portBytes));
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                        // Keeps the interrupt, so the check above ends the wait
                        Thread.currentThread().interrupt();
                    }
                    // The deadline is checked only while the file is missing or empty, so content
                    // found in time is always used.
                    if (timeout < System.nanoTime()) {
                        throw new DebuggerException("Waiting for PID file timed out");
                    }
                    // In a do-while, continue jumps to the always-true condition, so this retries
                    // the read.
                    continue;
                }
            }
            DebugLog.log(LOG_TAG, "Got port address in " + (System.nanoTime() - start) / 1e9 + "secs");
            // Reached with -1 only on interrupt or a null port file, since a read that parses
            // always sets a port.
            if (port == -1) {
                throw new DebuggerException("Process stopped prematurely");
            }

            try (Debugger debugger = new Debugger(new CompilerConfig(config), lib, symbolTableFuture.get(), memoryAccessFuture.get(),
                    config.getOs(), config.getArch(), port, null)) {
                debugViaJdwp(config, debugger);
            } catch (ExecutionException e) {
                throw new DebuggerException(e);
            }
            return;
        } while (true);
    }

    @SneakyThrows
    private void debugViaJdwp(final Config config, final Debugger debugger) {
        JdwpDebugServer server = null;
        int proxyPort = -1;
        Thread jdwpProxyThread = null;
        try {
            int jdwpPort = getJdwpPort(config);

            // insert jdwp analyzer proxy here
            if (JDWP_PROXY_CLASS != null && isJdwpAnalyzer(config)) {
                // With the analyzer on, the user's port is kept for the proxy and the JDWP server
                // moves to a free port behind it.
                proxyPort = jdwpPort;
                jdwpPort = findFreePort();
            }
            // Client mode dials out to jdwpPort; otherwise the server listens on it.
            server = JdwpDebugServer.start(new SoftVmInterface(debugger, config),
                    isClientMode(config) ? new JdwpClient(jdwpPort) : new SocketTransport(jdwpPort), false);

            if (JDWP_PROXY_CLASS != null && isJdwpAnalyzer(config)) {
                jdwpProxyThread = startProxyThread("localhost", jdwpPort, proxyPort);
            }

            DebugLog.log(LOG_TAG, "Waiting for JDWP client to connect");
            long last;
            // Before any activity getLastActivityTime returns Long.MAX_VALUE, making the
            // difference negative, so the loop waits for a client. Afterwards, activity 400 ms ago
            // keeps waiting, while 1001 ms ago exceeds the 1000 ms settle time and ends the loop.
            while (!Thread.currentThread().isInterrupted() && (last = (System.currentTimeMillis() - server.getLastActivityTime())) <= SETTLE_TIME_MS) {
                if (server.getLastActivityTime() != Long.MAX_VALUE) {
                    // only show message after first activity
                    DebugLog.log(LOG_TAG, "Waiting for the debugger to settle...");
                }
                Thread.sleep(10);
            }

            if (!debugger.isFinished()) {
                DebugLog.log(LOG_TAG, "Debugger has settled. Resuming inferior.");

                // only resume if no thread has any frames yet
                boolean resume = true;
                // A thread that already has frames is taken as stopped under the debugger's
                // control, so resuming is left to the client.
                for (SoftThread thread : debugger.getThreads()) {
                    if (thread.getFrames().length > 0) {
                        resume = false;
                        break;
                    }
                }
                if (resume) {
                    debugger.resumeThreads(5000);
                }
                // Blocks the plugin thread until the debugged app ends; only then is the server
                // stopped.
                debugger.awaitFinished();
            }
            DebugLog.log(LOG_TAG, "Shutting down JDWP server");
        } finally {
            if (server != null) {
                // The finally block stops the server and proxy on every exit, including exceptions
                // and interrupts.
                server.stop();
            }
            if (jdwpProxyThread != null) {
                //noinspection deprecation
                jdwpProxyThread.stop();
                jdwpProxyThread.join();
            }
        }
    }

    private static int findFreePort() {
        ServerSocket socket = null;
        try {
            // Port 0 lets the OS pick a free port; the socket is closed again and only the number
            // is kept, with -1 when binding fails.
            socket = new ServerSocket(0);
            return socket.getLocalPort();
        } catch (IOException ignored) {
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        return -1;
    }

    @Override
    public void launchFailed(Config config, LaunchParameters launchParameters) {
    }

    @Override
    public void cleanup() {
        if (pluginThread != null) {
            // The interrupt ends the polling loops in the attach methods and the settle loop; join
            // then waits for the thread to exit.
            pluginThread.interrupt();
            try {
                pluginThread.join();
            } catch (InterruptedException e) {
                DebugLog.log(LOG_TAG, e);
            }
            pluginThread = null;
        }
    }

    private int getJdwpPort(Config config) {
        // Default port; a value that fails to parse, such as "abc", also leaves 12345.
        int jdwpPort = 12345;
        Map<String, String> args = parseArguments(config);
        if (args.containsKey("jdwpport")) {
            try {
                jdwpPort = Integer.parseInt(args.get("jdwpport"));
            } catch (NumberFormatException ignored) {
            }
        }
        return jdwpPort;
    }

    private File getLogFile(Config config) {
        File dir = config.getTmpDir();
        Map<String, String> args = parseArguments(config);
        if (args.containsKey("logdir")) {
            File logdir = new File(args.get("logdir"));
            // A logdir that can't be created, or that names a plain file, falls back to the tmp
            // dir.
            if (logdir.exists() || logdir.mkdirs()) {
                if (logdir.isDirectory()) {
                    dir = logdir;
                }
            }
        }
        // The pattern kk counts hours 1 to 24, so midnight is written as 24.
        return new File(dir, String.format("debug_%s.log",
                new SimpleDateFormat("yyyy'-'MM'-'dd'-'kkmmss").format(new Date())));
    }

    private boolean isClientMode(Config config) {
        Map<String, String> args = parseArguments(config);
        if (args.containsKey("clientmode")) {
            // A flag given with no value counts as on; otherwise only "true", in any case, does,
            // so "yes" reads as off. The same rule holds for the other flag methods.
            return "".equals(args.get("clientmode"))
                    || Boolean.parseBoolean(args.get("clientmode"));
        }
        return false;
    }

    private boolean isForwardGdb(Config config) {
        Map<String, String> args = parseArguments(config);
        if (args.containsKey("forwardgdb")) {
            return "".equals(args.get("forwardgdb"))
                    || Boolean.parseBoolean(args.get("forwardgdb"));
        }
        return false;
    }

    private boolean isLogConsole(Config config) {
        Map<String, String> args = parseArguments(config);
        if (args.containsKey("logconsole")) {
            return "".equals(args.get("logconsole"))
                    || Boolean.parseBoolean(args.get("logconsole"));
        }
        return false;
    }

    private boolean isJdwpAnalyzer(Config config) {
        // Even with the argument present, the analyzer is off when its class is missing.
        if (JDWP_PROXY_CLASS == null) {
            return false;
        }
        Map<String, String> args = parseArguments(config);
        if (args.containsKey("jdwpanalyzer")) {
            return "".equals(args.get("jdwpanalyzer"))
                    || Boolean.parseBoolean(args.get("jdwpanalyzer"));
        }
        return false;
    }

    private void startLogging(Config config) {
        File logFile = getLogFile(config);
        boolean logConsole = isLogConsole(config);
        // The sink gets this plugin, the chosen log file and whether to also echo to the console.
        DebugLog.log(new LogFileSink(this, logFile, logConsole));
    }

    private static Thread startProxyThread(String hostName, int clientPort, int serverPort) {
        // The proxy thread gets the user-facing port and the host and port of the JDWP server
        // behind it.
        final Thread t = new Thread(new ProxyRunnable(serverPort, hostName, clientPort));
        t.setDaemon(true);
        t.start();
        try {
            // Pauses one second after starting the proxy before returning; an interrupt here is
            // ignored and just shortens the pause.
            Thread.sleep(1_000);
        } catch (InterruptedException ignored) {
        }
        return t;
    }

}
