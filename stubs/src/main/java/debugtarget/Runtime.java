// Stand-in for the app's runtime on a device: classes, objects, threads, the debug hooks (suspend, breakpoints, steps) and invocations (debug target).
package debugtarget;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs the app over its memory image. Every object, Class struct, string, array and frame lives in
 * {@link Memory}, so what the debugger reads and writes there is what the app sees.
 */
final class Runtime {
    /** Class struct: word 0 the class of Class, +56 the name, +64 the class loader, static fields from here. */
    static final int CLASS_DATA = 72;

    /** Where the runtime reports to the debugger. */
    interface Events {
        void send(int code, byte[] payload);
    }

    static final class VmThread {
        final String name;
        final long obj, env;
        final Deque<Frame> frames = new ArrayDeque<>();
        boolean stopped, parked, suspendRequested, stepping, dead;
        long lo, hi, lo2, hi2;

        VmThread(String name, long obj, long env) {
            this.name = name;
            this.obj = obj;
            this.env = env;
        }
    }

    final Memory memory = new Memory();
    final long slide;
    final DemoApp app;
    final ExecutableImage image;
    final List<VmThread> threads = new ArrayList<>();
    private final Map<Long, DemoApp.Cls> byStruct = new HashMap<>();
    private final Map<String, Long> builtinClasses = new HashMap<>();
    private final Set<String> classEvents = new HashSet<>();
    private Events events;
    private boolean started;
    VmThread mainThread, workerThread;

    Runtime(long slide) {
        this.slide = slide;
        this.app = new DemoApp(this);
        this.image = new ExecutableImage(app);
        for (Map.Entry<Long, byte[]> s : image.segments().entrySet()) {
            memory.map(s.getKey() + slide, s.getValue());
        }
        for (DemoApp.Cls c : app.classes) {
            if (c.boot) {
                initClass(null, c);
            }
        }
        for (String p : DemoApp.primitives()) {
            memory.putPointer(image.symbol("_prim_" + p) + slide, builtinClass(p));
        }
        for (String a : ExecutableImage.ARRAYS) {
            memory.putPointer(image.symbol("_array_" + a) + slide, builtinClass(a));
        }
        initClass(null, app.worker);
        long group = newThreadGroup("main", 0);
        long system = newThreadGroup("system", group);
        setField(group, app.threadGroup.field("parent"), system);
        mainThread = newThread("main", group);
        workerThread = newThread("worker", group);
    }

    /** The runtime address of the base symbol, sent in the handshake. */
    long baseAddress() {
        return image.symbol(ExecutableImage.BASE_SYMBOL) + slide;
    }

    /** A thread group whose list of child groups holds the given one (if not 0). */
    private long newThreadGroup(String name, long child) {
        long group = newObject(app.threadGroup);
        setField(group, app.threadGroup.field("name"), newString(name));
        long groups = newObject(app.arrayList);
        setField(groups, app.arrayList.field("array"), child == 0 ? newArray("[Ljava/lang/Object;") : newArray("[Ljava/lang/Object;", child));
        setField(groups, app.arrayList.field("size"), child == 0 ? 0 : 1);
        setField(group, app.threadGroup.field("groups"), groups);
        return group;
    }

    private VmThread newThread(String name, long group) {
        long obj = newObject(app.thread);
        setField(obj, app.thread.field("name"), newString(name));
        setField(obj, app.thread.field("group"), group);
        long env = memory.allocate(64);
        memory.putPointer(env, obj);
        VmThread t = new VmThread(name, obj, env);
        threads.add(t);
        return t;
    }

    /** Runs main (once resumed, with -rvm:WaitForResume) and the worker; returns when both have ended. */
    void run(boolean waitForResume) throws InterruptedException {
        synchronized (this) {
            started |= !waitForResume;
        }
        Thread worker = new Thread(() -> runThread(workerThread, app.workerRun, 0), "worker");
        worker.start();
        synchronized (this) {
            park(mainThread, () -> started);
        }
        runThread(mainThread, app.mainMethod, newArray("[Ljava/lang/String;"));
        worker.join();
    }

    /** Runs a thread's method; the worker is already running when a debugger attaches, main waits for resume. */
    private void runThread(VmThread t, DemoApp.Mth m, long arg) {
        initClass(t, m.owner);
        call(t, false, m, arg);
        synchronized (this) {
            t.dead = true;
            send(102, t, longs(0), null);
            notifyAll();
        }
    }

    synchronized void attach(Events events) {
        this.events = events;
        for (VmThread t : threads) {
            if (!t.dead) {
                send(100, t, null, null);
            }
        }
    }

    /** The debugger has gone: no more stops. */
    synchronized void detach() {
        events = null;
        started = true;
        for (VmThread t : threads) {
            t.stopped = false;
        }
        notifyAll();
    }

    // ---- hooks --------------------------------------------------------------------------------

    /** Called at each line: a pending suspend, a set breakpoint bit or a step range stops the thread. */
    synchronized void hook(Frame f) {
        VmThread t = f.thread;
        if (events == null) {
            return;
        }
        int code = 0;
        if (t.suspendRequested) {
            code = 103;
        } else if (breakpointSet(f)) {
            code = 105;
        } else if (t.stepping && (inRange(f.pc(), t.lo, t.hi) || inRange(f.pc(), t.lo2, t.hi2))) {
            code = 106;
        }
        if (code == 105 || code == 106) {
            t.stepping = false;
        }
        if (code != 0) {
            stop(t, code, null);
        }
    }

    private boolean breakpointSet(Frame f) {
        DemoApp.Mth m = f.method;
        if (m.bptable == 0) {
            return false;
        }
        int index = f.line - m.lines[0];
        return (memory.get(m.bptable + slide + (index >> 3)) & (1 << (index & 7))) != 0;
    }

    private static boolean inRange(long pc, long lo, long hi) {
        return pc >= lo && pc < hi;
    }

    /** Reports the stop with the thread's stack and waits until the debugger resumes the thread. */
    private void stop(VmThread t, int code, byte[] extra) {
        t.stopped = true;
        t.suspendRequested = false;
        send(code, t, extra, stack(t));
        notifyAll();
        while (t.stopped) {
            waitHere();
        }
    }

    /** Waits (a safe point) until ready and not stopped. */
    private void park(VmThread t, BooleanSupplier ready) {
        t.parked = true;
        while (!ready.getAsBoolean() || t.stopped) {
            waitHere();
        }
        t.parked = false;
    }

    private void waitHere() {
        try {
            wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    void awaitMainEnd(VmThread t) {
        synchronized (this) {
            park(t, () -> mainThread.dead);
        }
    }

    /** op 50: a parked thread stops at once, a running one at its next line; returns once it has stopped. */
    synchronized void suspend(long env) {
        VmThread t = thread(env);
        if (t == null || t.dead || t.stopped || events == null) {
            return;
        }
        if (t.parked) {
            t.stopped = true;
            send(103, t, null, stack(t));
            return;
        }
        t.suspendRequested = true;
        long end = System.currentTimeMillis() + 2000;
        while (!t.stopped && !t.dead && System.currentTimeMillis() < end) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** op 51: env 0 resumes all threads; any resume ends the wait for resume. */
    synchronized void resume(long env) {
        started = true;
        for (VmThread t : threads) {
            if (env == 0 || t.env == env) {
                t.stopped = false;
            }
        }
        notifyAll();
    }

    /** op 52: the thread stops with a step event at the next line whose pc is in [lo, hi) or [lo2, hi2). */
    synchronized void step(long env, long lo, long hi, long lo2, long hi2) {
        VmThread t = thread(env);
        if (t != null) {
            t.stepping = true;
            t.lo = lo;
            t.hi = hi;
            t.lo2 = lo2;
            t.hi2 = hi2;
        }
    }

    /** op 70: class-load events for one class. */
    synchronized void classEvents(String internalName, boolean enabled) {
        if (enabled) {
            classEvents.add(internalName);
        } else {
            classEvents.remove(internalName);
        }
    }

    private VmThread thread(long env) {
        for (VmThread t : threads) {
            if (t.env == env) {
                return t;
            }
        }
        return null;
    }

    private void send(int code, VmThread t, byte[] extra, byte[] stack) {
        if (events == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(longs(t.obj, t.env));
        if (extra != null) {
            out.writeBytes(extra);
        }
        if (stack != null) {
            out.writeBytes(stack);
        }
        events.send(code, out.toByteArray());
    }

    /** STACK: int n, then per frame (innermost first) long method, int line, long fp, int len, symbol. */
    private byte[] stack(VmThread t) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(t.frames.size());
            for (Frame f : t.frames) {
                byte[] symbol = f.method.symbol().getBytes(StandardCharsets.UTF_8);
                out.writeLong(f.method.impl + slide);
                out.writeInt(f.line);
                out.writeLong(f.fp);
                out.writeInt(symbol.length);
                out.write(symbol);
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] longs(long... values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (long v : values) {
                out.writeLong(v);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    // ---- classes and objects ------------------------------------------------------------------

    /** Creates the Class struct and links it from the class-info record; reports a class-load event if asked for. */
    void initClass(VmThread t, DemoApp.Cls c) {
        synchronized (this) {
            if (c.clazz != 0) {
                return;
            }
            long s = memory.allocate(c.staticSize);
            memory.putPointer(s, c == app.classClass ? s : app.classClass.clazz);
            memory.putPointer(s + 56, cString(c.name));
            c.clazz = s;
            byStruct.put(s, c);
            memory.putPointer(c.record + slide, s);
            app.staticInit(this, c);
            if (t != null && events != null && classEvents.contains(c.name)) {
                stop(t, 107, longs(c.record + slide, s));
            }
        }
    }

    /** Class structs of primitive and array types, made on first use. */
    synchronized long builtinClass(String name) {
        Long s = builtinClasses.get(name);
        if (s == null) {
            s = memory.allocate(CLASS_DATA);
            memory.putPointer(s, app.classClass.clazz);
            memory.putPointer(s + 56, cString(name));
            builtinClasses.put(name, s);
        }
        return s;
    }

    long classForName(VmThread t, String name) {
        name = name.replace('.', '/');
        if (name.startsWith("[")) {
            return builtinClass(name);
        }
        DemoApp.Cls c = app.find(name);
        if (c == null) {
            return 0;
        }
        initClass(t, c);
        return c.clazz;
    }

    long cString(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        long a = memory.allocate(b.length + 1);
        memory.write(a, b);
        return a;
    }

    long newObject(DemoApp.Cls c) {
        long obj = memory.allocate(c.instanceSize);
        memory.putPointer(obj, c.clazz);
        return obj;
    }

    long newInstance(Frame f, DemoApp.Cls c, DemoApp.Mth ctor, long... args) {
        initClass(f.silent ? null : f.thread, c);
        long obj = newObject(c);
        long[] all = new long[args.length + 1];
        all[0] = obj;
        System.arraycopy(args, 0, all, 1, args.length);
        call(f, ctor, all);
        return obj;
    }

    /** Arrays: length at +16, elements from +20 (+24 for long, double and references). */
    long newArray(String desc, long... values) {
        String component = desc.substring(1);
        int size = DemoApp.size(component);
        long a = memory.allocate(dataOffset(component) + size * values.length);
        memory.putPointer(a, builtinClass(desc));
        memory.putInt(a + 16, values.length);
        for (int i = 0; i < values.length; i++) {
            memory.putLong(a + dataOffset(component) + (long) size * i, values[i], size);
        }
        return a;
    }

    private static int dataOffset(String component) {
        return DemoApp.size(component) == 8 ? 24 : 20;
    }

    /** The internal name of an object's class, from its Class struct. */
    String className(long obj) {
        return new String(memory.cString(memory.getPointer(memory.getPointer(obj) + 56)), StandardCharsets.UTF_8);
    }

    long getElement(long array, int index) {
        String component = className(array).substring(1);
        if (index < 0 || index >= memory.getInt(array + 16)) {
            throw new IndexOutOfBoundsException("Index " + index);
        }
        int size = DemoApp.size(component);
        return memory.getLong(array + dataOffset(component) + (long) size * index, size);
    }

    long newString(String s) {
        long[] chars = new long[s.length()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = s.charAt(i);
        }
        long str = newObject(app.string);
        setField(str, app.string.field("value"), newArray("[C", chars));
        setField(str, app.string.field("count"), chars.length);
        return str;
    }

    String readString(long str) {
        if (str == 0) {
            return null;
        }
        long value = getField(str, app.string.field("value"));
        int offset = (int) getField(str, app.string.field("offset"));
        int count = (int) getField(str, app.string.field("count"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append((char) getElement(value, offset + i));
        }
        return sb.toString();
    }

    long getField(long obj, DemoApp.Fld f) {
        return memory.getLong(obj + f.offset, DemoApp.size(f.desc));
    }

    void setField(long obj, DemoApp.Fld f, long value) {
        memory.putLong(obj + f.offset, value, DemoApp.size(f.desc));
    }

    long getStatic(DemoApp.Fld f) {
        return getField(f.owner.clazz, f);
    }

    void setStatic(DemoApp.Fld f, long value) {
        setField(f.owner.clazz, f, value);
    }

    // ---- calls --------------------------------------------------------------------------------

    /** Calls a method on the caller's thread; args start with the receiver of an instance method. */
    long call(Frame caller, DemoApp.Mth m, long... args) {
        return call(caller.thread, caller.silent, m, args);
    }

    private long call(VmThread t, boolean silent, DemoApp.Mth m, long... args) {
        Frame f = new Frame(this, t, m, silent);
        List<String> params = DemoApp.params(m.desc);
        int slot = 0;
        if (!m.isStatic()) {
            f.setSlot(slot, args[slot], 8);
            slot++;
        }
        for (String p : params) {
            f.setSlot(slot, args[slot], DemoApp.size(p));
            slot++;
        }
        if (!f.silent) {
            synchronized (this) {
                f.thread.frames.push(f);
            }
        }
        try {
            return m.body.run(f);
        } finally {
            if (!f.silent) {
                synchronized (this) {
                    f.thread.frames.pop();
                }
            }
            memory.free(f.fp);
        }
    }

    /** op 53 / op 56: runs a method for the debugger on a stopped thread, without stops; returns {value, exception}. */
    long[] invoke(long env, long target, String name, String desc, boolean isStatic, boolean construct, long argsPtr) {
        VmThread t = thread(env);
        DemoApp.Cls c = byStruct.get(isStatic || construct ? target : memory.getPointer(target));
        DemoApp.Mth m = null;
        for (DemoApp.Cls k = c; k != null && m == null; k = k.superName == null ? null : app.find(k.superName)) {
            for (DemoApp.Mth candidate : k.methods) {
                if (candidate.name.equals(name) && candidate.desc.equals(desc)) {
                    m = candidate;
                }
            }
        }
        if (t == null || m == null) {
            System.err.println("debug target: can't invoke " + name + desc + " on 0x" + Long.toHexString(target));
            return new long[] {0, 0};
        }
        List<String> params = DemoApp.params(desc);
        long receiver = construct ? newObject(c) : target;
        long[] args = new long[params.size() + (m.isStatic() ? 0 : 1)];
        int i = 0;
        if (!m.isStatic()) {
            args[i++] = receiver;
        }
        for (String p : params) {
            args[i] = memory.getLong(argsPtr + 8L * (i - (m.isStatic() ? 0 : 1)), DemoApp.size(p));
            i++;
        }
        long value = call(t, true, m, args);
        if (m.desc.endsWith(")I")) {
            value = (int) value;
        }
        return new long[] {construct ? receiver : value, 0};
    }
}
