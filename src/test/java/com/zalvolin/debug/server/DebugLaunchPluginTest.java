/*
 * Tests DebugLaunchPlugin with a Config whose target is an initialised ConsoleTarget. The plugin's
 * options are passed as plugin arguments prefixed with "debug:". setUp is checked for the runtime
 * flags it puts before the app's own arguments and for the log file it opens in logdir. It is also
 * checked for refusing a JDWP port that is already bound. A further test checks that interrupting
 * attachWhenReady ends its wait. tearDown calls cleanup and resets DebugLog's static sink after
 * every test.
 */
package com.zalvolin.debug.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robovm.compiler.config.Arch;
import org.robovm.compiler.config.Config;
import org.robovm.compiler.config.OS;
import org.robovm.compiler.target.ConsoleTarget;
import org.robovm.compiler.target.LaunchParameters;

/**
 * The launch plug-in behind its licence check (setUp is what beforeLaunch does once licensed).
 */
public class DebugLaunchPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final DebugLaunchPlugin plugin = new DebugLaunchPlugin();

    private Config config(String... pluginArgs) throws Exception {
        Config config = new Config();
        config.setDebug(true);
        config.setOs(OS.macosx);
        config.setArch(Arch.x86_64);
        config.setTmpDir(tmp.newFolder("tmp"));
        config.setInstallDir(tmp.newFolder("install"));
        config.setExecutableName("Hello");
        ConsoleTarget target = new ConsoleTarget();
        // The target is initialised before it is set on the config.
        target.init(config);
        config.setTarget(target);
        for (String arg : pluginArgs) {
            config.getPluginArguments().add("debug:" + arg);
        }
        return config;
    }

    @After
    public void tearDown() {
        // DebugLog's sink is static, so resetting it stops later tests from logging into a deleted
        // folder.
        plugin.cleanup();
        DebugLog.log((DebugLog.Sink) null);
    }

    @Test
    public void runtimeFlagsAndTheDebugLog() throws Exception {
        File logs = tmp.newFolder("logs");
        LaunchParameters params = new LaunchParameters();
        params.getArguments().add("app-arg");
        int port;
        // Binding port 0 and closing the socket straight away yields a port that was free a moment
        // ago.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        plugin.setUp(config("jdwpport=" + port, "logdir=" + logs), params);

        List<String> args = params.getArguments();
        // The three flags come first, in this order, and the app's own argument moves to index 3.
        assertTrue(args.get(0), args.get(0).startsWith("-rvm:PrintDebugPort="));
        assertEquals("-rvm:EnableHooks", args.get(1));
        assertEquals("-rvm:WaitForResume", args.get(2));
        assertEquals("app-arg", args.get(3));

        // This one call must create exactly one file named debug_ plus a timestamp, such as
        // debug_2000-01-02-030405.log, holding "[Test] port 42".
        DebugLog.log("Test", "port %d", 42);
        File[] files = logs.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("debug_\\d{4}-\\d\\d-\\d\\d-\\d{6}\\.log"));
        String log = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("[Test] port 42"));
    }

    @Test
    public void busyJdwpPortIsRefused() throws Exception {
        // The socket stays bound throughout setUp, so the port really is in use and setUp must
        // throw DebuggerException.
        try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            plugin.setUp(config("jdwpport=" + busy.getLocalPort(), "logdir=" + tmp.newFolder("logs")), new LaunchParameters());
            fail("busy port accepted");
        } catch (DebuggerException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("already in use"));
        }
    }

    /** With forwardgdb the wait for an on-device launch has no timeout; an interrupt (cleanup) ends it. */
    @Test
    public void interruptEndsTheWaitForTheLaunch() throws Exception {
        Config config = config("forwardgdb");
        // Any throwable is ignored, because the test only checks that the wait ends.
        Thread waiting = new Thread(() -> {
            try {
                plugin.attachWhenReady(config);
            } catch (Throwable expected) {
            }
        });
        // The thread is a daemon so that, if it hangs, it cannot keep the JVM alive.
        waiting.setDaemon(true);
        waiting.start();
        // The sleep gives the thread time to start waiting before the interrupt. The join is
        // capped at 5 seconds.
        Thread.sleep(100);
        waiting.interrupt();
        waiting.join(5000);
        assertFalse("still waiting for the launch", waiting.isAlive());
    }
}
