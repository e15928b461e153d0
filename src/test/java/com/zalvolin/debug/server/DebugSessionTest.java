package com.zalvolin.debug.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.StepRequest;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.robovm.compiler.clazz.Clazz;
import org.robovm.compiler.clazz.Path;
import org.robovm.compiler.config.Arch;
import org.robovm.compiler.config.Config;
import org.robovm.compiler.config.OS;
import org.robovm.compiler.log.ConsoleLogger;
import org.robovm.compiler.target.ConsoleTarget;
import org.robovm.compiler.target.LaunchParameters;

import soot.SootClass;

/**
 * A debug session end to end, behind the licence check: the launch plug-in's work once licensed
 * (setUp, then afterLaunch with the started target), the debug target stand-in as the launched app,
 * and a JDWP client (JDI) over loopback. Run as a program ({@code main}) it starts the same session
 * and waits for a JDWP client such as jdb on the given port.
 */
public class DebugSessionTest {

    private DebugLaunchPlugin plugin;
    private Process target;
    VirtualMachine vm;
    private File dir;

    /** Writes the app's build output, starts the target with the plug-in's flags and attaches the plug-in. */
    int launch(int jdwpPort, String... pluginArgs) throws Exception {
        dir = Files.createTempDirectory("debug-session").toFile();
        debugtarget.DebugTarget.main(new String[] {"-write", dir.getPath(), "DemoApp"});
        Config config = new Config();
        config.setDebug(true);
        config.setOs(OS.macosx);
        config.setArch(Arch.x86_64);
        config.setTmpDir(dir);
        config.setInstallDir(dir);
        config.setCacheDir(new File(dir, "cache"));
        config.setExecutableName("DemoApp");
        config.setLogger(new ConsoleLogger(false));
        config.getPluginArguments().add("debug:jdwpport=" + jdwpPort);
        for (String a : pluginArgs) {
            config.getPluginArguments().add("debug:" + a);
        }
        // the build puts each class's .dbg beside its .ll
        for (String name : new String[] {"demo.Main", "demo.Point", "demo.Worker"}) {
            Clazz clazz = new Clazz(new Path(new File(dir, "classes")), new SootClass(name));
            config.getClazzes().add(clazz);
            String ll = config.getLlFile(clazz).getPath();
            File dbg = new File(ll.substring(0, ll.length() - 2) + "dbg");
            dbg.getParentFile().mkdirs();
            Files.copy(new File(dir, clazz.getInternalName() + ".class.dbg").toPath(), dbg.toPath());
        }
        ConsoleTarget consoleTarget = new ConsoleTarget();
        config.setTarget(consoleTarget);
        consoleTarget.init(config);

        plugin = new DebugLaunchPlugin();
        LaunchParameters params = new LaunchParameters();
        plugin.setUp(config, params);
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "debugtarget.DebugTarget"));
        cmd.addAll(params.getArguments());
        target = new ProcessBuilder(cmd).inheritIO().start();
        plugin.afterLaunch(config, params, target);
        return jdwpPort;
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Attaches as jdb does, retrying while the plug-in is still connecting to the target. */
    static VirtualMachine attach(int port) throws Exception {
        AttachingConnector socketAttach = null;
        for (AttachingConnector c : Bootstrap.virtualMachineManager().attachingConnectors()) {
            if (c.transport().name().equals("dt_socket")) {
                socketAttach = c;
            }
        }
        Map<String, Connector.Argument> args = socketAttach.defaultArguments();
        args.get("hostname").setValue("localhost");
        args.get("port").setValue(Integer.toString(port));
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                return socketAttach.attach(args);
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        if (target != null) {
            target.destroy();
        }
        if (plugin != null) {
            plugin.cleanup();
        }
        FileUtils.deleteQuietly(dir);
    }

    /** Attaches, sets a breakpoint on demo.Main:10 once the class is prepared (as jdb defers it) and returns its hit. */
    BreakpointEvent runToMainLine10() throws Exception {
        vm = attach(launch(freePort()));
        ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
        prepare.addClassFilter("demo.Main");
        prepare.enable();
        ClassPrepareEvent prepared = next(ClassPrepareEvent.class);
        vm.eventRequestManager().createBreakpointRequest(prepared.referenceType().locationsOfLine(10).get(0)).enable();
        prepared.thread().resume();
        return next(BreakpointEvent.class);
    }

    /** The next event of the type (other events are let go). */
    <T extends Event> T next(Class<T> type) throws Exception {
        while (true) {
            EventSet events = vm.eventQueue().remove(20000);
            assertNotNull("no " + type.getSimpleName(), events);
            for (Event e : events) {
                if (type.isInstance(e)) {
                    return type.cast(e);
                }
            }
            events.resume();
        }
    }

    /** Resumes the app and waits until it has ended and the session is closed. */
    private void runToEnd() throws Exception {
        vm.resume();
        next(VMDisconnectEvent.class);
        assertTrue(target.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, target.exitValue());
    }

    @Test
    public void breakpointFrameAndLocalsThenRunToEnd() throws Exception {
        BreakpointEvent hit = runToMainLine10();
        assertEquals("main", hit.thread().name());
        StackFrame frame = hit.thread().frame(0);
        assertEquals(10, frame.location().lineNumber());
        assertEquals("main", frame.location().method().name());
        ObjectReference p = (ObjectReference) frame.getValue(frame.visibleVariableByName("p"));
        assertEquals(3, ((IntegerValue) p.getValue(p.referenceType().fieldByName("x"))).value());
        assertEquals(2, ((IntegerValue) ((ArrayReference) frame.getValue(frame.visibleVariableByName("data"))).getValue(1)).value());
        assertEquals("sum", ((StringReference) frame.getValue(frame.visibleVariableByName("label"))).value());
        assertEquals(null, frame.visibleVariableByName("total"));
        runToEnd();
    }

    /** Step into enters the called method, step out returns to the caller's next line, step over stays in the method. */
    @Test
    public void stepDepths() throws Exception {
        ThreadReference main = runToMainLine10().thread();
        int[][] steps = {{StepRequest.STEP_INTO, 13, 2}, {StepRequest.STEP_OUT, 11, 1}, {StepRequest.STEP_OVER, 12, 1}};
        for (int[] step : steps) {
            StepRequest request = vm.eventRequestManager().createStepRequest(main, StepRequest.STEP_LINE, step[0]);
            request.addCountFilter(1);
            request.enable();
            main.resume();
            StepEvent stepped = next(StepEvent.class);
            assertEquals(step[1], stepped.location().lineNumber());
            assertEquals(step[2], main.frameCount());
            vm.eventRequestManager().deleteEventRequest(request);
        }
    }

    /** The session behind the licence check, for a JDWP client: {@code DebugSessionTest <jdwpport> [plug-in args]}. */
    public static void main(String[] args) throws Exception {
        DebugSessionTest session = new DebugSessionTest();
        String[] pluginArgs = new String[args.length - 1];
        System.arraycopy(args, 1, pluginArgs, 0, pluginArgs.length);
        session.launch(Integer.parseInt(args[0]), pluginArgs);
        int exit = session.target.waitFor();
        session.plugin.cleanup();
        System.exit(exit);
    }
}
