package com.zalvolin.debug.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.Field;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the debug session rests on, against the debug target as {@link DebugSessionTest} runs it:
 * event request modifiers, the tags values are sent with, and unknown ids answered with their JDWP error.
 */
public class DebugRulesTest {

    private final DebugSessionTest session = new DebugSessionTest();
    private DataInputStream in;
    private DataOutputStream out;
    private int nextId = 1;

    @After
    public void tearDown() throws Exception {
        session.tearDown();
    }

    /**
     * A class prepare request reports the classes its pattern matches, less those its exclusion matches;
     * the requests a class matches are reported together.
     */
    @Test
    public void classPrepareMatchAndExclude() throws Exception {
        session.vm = DebugSessionTest.attach(session.launch(DebugSessionTest.freePort()));
        ClassPrepareRequest main = session.vm.eventRequestManager().createClassPrepareRequest();
        main.addClassFilter("demo.Main");
        main.putProperty("name", "main");
        main.enable();
        ClassPrepareRequest others = session.vm.eventRequestManager().createClassPrepareRequest();
        others.addClassFilter("demo.*");
        others.addClassExclusionFilter("demo.Main");
        others.putProperty("name", "others");
        others.enable();
        assertEquals(List.of("main demo.Main"), prepared());
        session.vm.resume();
        assertEquals(List.of("others demo.Point"), prepared());
    }

    /** The next event set's class prepare events, each as its request and class. */
    private List<String> prepared() throws Exception {
        List<String> events = new ArrayList<>();
        for (Event e : session.vm.eventQueue().remove(20000)) {
            events.add(e.request().getProperty("name") + " " + ((ClassPrepareEvent) e).referenceType().name());
        }
        return events;
    }

    /** A breakpoint fires only in its instance and thread, and not before its count is reached. */
    @Test
    public void breakpointInstanceCountAndThreadFilters() throws Exception {
        BreakpointEvent hit = session.runToMainLine10();
        StackFrame frame = hit.thread().frame(0);
        ObjectReference p = (ObjectReference) frame.getValue(frame.visibleVariableByName("p"));
        ObjectReference label = (ObjectReference) frame.getValue(frame.visibleVariableByName("label"));
        ReferenceType main = frame.location().declaringType();
        ThreadReference worker = null;
        for (ThreadReference t : session.vm.allThreads()) {
            worker = t.name().equals("worker") ? t : worker;
        }
        breakpoint(p.referenceType(), 13).addInstanceFilter(label);
        BreakpointRequest inP = breakpoint(p.referenceType(), 14);
        inP.addInstanceFilter(p);
        breakpoint(main, 11).addCountFilter(2);
        breakpoint(main, 12).addThreadFilter(worker);
        BreakpointRequest inMain = breakpoint(main, 13);
        inMain.addThreadFilter(hit.thread());
        for (BreakpointRequest request : session.vm.eventRequestManager().breakpointRequests()) {
            request.enable();
        }
        session.vm.resume();
        assertSame(inP, session.next(BreakpointEvent.class).request());
        session.vm.resume();
        assertSame(inMain, session.next(BreakpointEvent.class).request());
    }

    private BreakpointRequest breakpoint(ReferenceType type, int line) throws Exception {
        return session.vm.eventRequestManager().createBreakpointRequest(type.locationsOfLine(line).get(0));
    }

    /**
     * The tag of each value read from a frame (StackFrame.GetValues), an object (ObjectReference.GetValues)
     * and an array (ArrayReference.GetValues), as JDI turns tags into mirror types: a null comes as 'L' with id 0.
     */
    @Test
    public void valueTags() throws Exception {
        ThreadReference thread = session.runToMainLine10().thread();
        StackFrame frame = thread.frame(0);
        Map<LocalVariable, Value> locals = frame.getValues(frame.visibleVariables());
        assertEquals("[L[s", tags(locals.get(frame.visibleVariableByName("args")), locals.get(frame.visibleVariableByName("p")),
                locals.get(frame.visibleVariableByName("data")), locals.get(frame.visibleVariableByName("label"))));
        Map<Field, Value> fields = thread.getValues(thread.referenceType().fields());
        ThreadGroupReference group = (ThreadGroupReference) fields.get(thread.referenceType().fieldByName("group"));
        assertEquals("sgZ", tags(fields.get(thread.referenceType().fieldByName("name")), group,
                fields.get(thread.referenceType().fieldByName("daemon"))));
        ObjectReference system = (ObjectReference) field(group, "parent");
        ArrayReference childGroups = (ArrayReference) field((ObjectReference) field(system, "groups"), "array");
        ArrayReference data = (ArrayReference) locals.get(frame.visibleVariableByName("data"));
        assertEquals("NgI", tags(field(system, "parent"), childGroups.getValue(0), data.getValue(2)));
    }

    private static Value field(ObjectReference object, String name) {
        return object.getValue(object.referenceType().fieldByName(name));
    }

    /** The tags as JDI read them; N for null. */
    private static String tags(Value... values) {
        StringBuilder s = new StringBuilder();
        for (Value v : values) {
            s.append(v == null ? 'N' : v instanceof StringReference ? 's' : v instanceof ArrayReference ? '['
                    : v instanceof ThreadGroupReference ? 'g' : v instanceof ThreadReference ? 't'
                    : v instanceof ObjectReference ? 'L' : v instanceof BooleanValue ? 'Z'
                    : v instanceof IntegerValue ? 'I' : '?');
        }
        return s.toString();
    }

    /** Unknown or mistyped ids in commands and event requests, and a command that needs a suspended thread, are answered with their JDWP error (raw JDWP). */
    @Test
    public void unknownIdsAnsweredWithTheirError() throws Exception {
        int port = session.launch(DebugSessionTest.freePort());
        long unknown = 1L << 40;
        try (Socket socket = connect(port)) {
            DataInputStream threads = command(1, 4, 0);
            threads.readInt();
            long thread = threads.readLong();
            DataInputStream groups = command(1, 5, 0);
            groups.readInt();
            long group = groups.readLong();
            long mainClass = 0, charArray = 0;
            DataInputStream classes = command(1, 3, 0);
            for (int i = classes.readInt(); i > 0; i--) {
                classes.readByte();
                long id = classes.readLong();
                String signature = string(classes);
                mainClass = signature.equals("Ldemo/Main;") ? id : mainClass;
                charArray = signature.equals("[C") ? id : charArray;
                classes.readInt();
            }
            long mainMethod = 0;
            DataInputStream methods = command(2, 5, 0, mainClass);
            for (int i = methods.readInt(); i > 0; i--) {
                long id = methods.readLong();
                mainMethod = string(methods).equals("main") ? id : mainMethod;
                string(methods);
                methods.readInt();
            }
            command(11, 1, 20, unknown);                      // ThreadReference.Name: INVALID_OBJECT
            command(11, 1, 10, group);                        // ... of a thread group: INVALID_THREAD
            command(2, 1, 21, unknown);                       // ReferenceType.Signature: INVALID_CLASS
            command(2, 11, 13, charArray);                    // ReferenceType.ClassObject of an array class, made by a suspended thread: THREAD_NOT_SUSPENDED
            command(6, 1, 23, mainClass, unknown);            // Method.LineTable: INVALID_METHODID
            command(9, 2, 25, thread, 1, unknown);            // ObjectReference.GetValues, 1 field: INVALID_FIELDID
            command(16, 1, 30, thread, unknown, 0);           // StackFrame.GetValues, 0 slots: INVALID_FRAMEID
            // EventRequest.Set, breakpoint (2) with a location (7): INVALID_CLASS, INVALID_METHODID, INVALID_LOCATION
            byte[] breakpoint = {2, 2, 0, 0, 0, 1, 7, 1};
            command(15, 1, 21, breakpoint, unknown, mainMethod, 10L);
            command(15, 1, 23, breakpoint, mainClass, unknown, 10L);
            command(15, 1, 24, breakpoint, mainClass, mainMethod, 99L);
            // ... single step (1) in an unknown thread (10): INVALID_THREAD
            command(15, 1, 10, new byte[] {1, 2, 0, 0, 0, 1, 10}, unknown, 1, 0);
        }
    }

    private static String string(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Connects and does the handshake, retrying while the plug-in is still connecting to the target. */
    private Socket connect(int port) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                Socket socket = new Socket("localhost", port);
                socket.setSoTimeout(10000);
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                out.write("JDWP-Handshake".getBytes(StandardCharsets.US_ASCII));
                in.readFully(new byte[14]);
                return socket;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Sends a command whose data is the given byte arrays, ints and longs, checks the error code of its reply, returns the reply data. */
    private DataInputStream command(int set, int cmd, int error, Object... data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        for (Object o : data) {
            if (o instanceof byte[]) {
                d.write((byte[]) o);
            } else if (o instanceof Integer) {
                d.writeInt((Integer) o);
            } else {
                d.writeLong((Long) o);
            }
        }
        int id = nextId++;
        out.writeInt(11 + bytes.size());
        out.writeInt(id);
        out.writeByte(0);
        out.writeByte(set);
        out.writeByte(cmd);
        out.write(bytes.toByteArray());
        out.flush();
        DataInputStream r;
        int replyId;
        do { // event packets the server sends meanwhile (flags 0) are let go
            byte[] packet = new byte[in.readInt() - 4];
            in.readFully(packet);
            r = new DataInputStream(new ByteArrayInputStream(packet));
            replyId = r.readInt();
        } while (r.readByte() == 0);
        assertEquals(id, replyId);
        assertEquals("reply to " + set + "/" + cmd, error, r.readShort());
        return r;
    }
}
