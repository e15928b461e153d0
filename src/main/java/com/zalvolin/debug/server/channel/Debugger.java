/*
 * Runs a remote debug session for a compiled app. The constructor connects over a device
 * connection or a local socket, parses class metadata from the executable, relocates every class
 * by a load bias computed from a value the app reports, and then starts a daemon thread that reads
 * events until the channel closes. That thread turns each event into changes to a shared thread
 * list and calls to registered listeners. Meanwhile, callers on other threads set and clear
 * breakpoints, filter classes, and suspend or resume threads. Each breakpoint is one bit written
 * into a per-method table in target memory, found by symbol. The listener, thread and breakpoint
 * lists each lock on themselves, and three of the event handlers take the listener lock while
 * still holding the thread lock.
 */
package com.zalvolin.debug.server.channel;

import com.zalvolin.debug.compiler.CompilerConfig;
import com.zalvolin.debug.compiler.MethodDebugInfo;
import com.zalvolin.debug.server.DebugLog;
import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.classinfo.ClassInfo;
import com.zalvolin.debug.server.classinfo.ClassInfoLoader;
import com.zalvolin.debug.server.classinfo.ClassInfoRegistry;
import com.zalvolin.debug.server.classinfo.MethodInfo;
import com.zalvolin.debug.server.memory.ExecutableMemoryAccess;
import com.zalvolin.debug.server.memory.ExecutableSymbolLookup;
import com.zalvolin.debug.server.memory.MemoryAccess;
import com.zalvolin.debug.server.thread.VmObject;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.robovm.compiler.Symbols;
import org.robovm.compiler.config.Arch;
import org.robovm.compiler.config.OS;
import org.robovm.libimobiledevice.IDevice;

public final class Debugger implements AutoCloseable {
    private static final String DEBUGGER_TAG = "SoftDebugger";
    private static final int TIMEOUT_MS = 5000;
    private static final String BASE_SYMBOL_NAME = "robovmBaseSymbol";
    private final CompilerConfig config;
    private String label;
    private final OS os;
    private final Arch arch;
    private final int port;
    /**
     * Listeners called from the event thread; every access locks on this list, so adding or
     * removing never overlaps an iteration.
     */
    final List listeners;
    final DebugChannel connection;
    final MemoryAccess memoryAccess;
    private final ExecutableSymbolLookup symbolTable;
    final ClassInfoRegistry classRegistry;
    /**
     * Maps each class's relocated address to its ClassInfo; it is filled once in the constructor
     * and afterwards only read, by onClassLoaded, to resolve the address carried by a class-loaded
     * event.
     */
    private final Map classInfosByAddress;
    private final Thread eventThread;
    /**
     * Set by close before the channel is shut, so the event loop can tell a failure caused by
     * closing from a real error and skip logging it.
     */
    volatile boolean closing;
    /**
     * Set in the event loop's finally block however the loop ends; awaitFinished and isFinished
     * read it from other threads.
     */
    volatile boolean finished;
    /**
     * When true, a thread stopped by an exception is resumed right after the listeners are told;
     * volatile because callers write it and the event thread reads it.
     */
    private volatile boolean autoResume;
    /**
     * Threads known to the debugger, added on attach and removed on death; access locks on the
     * list, and getThreads hands out copies.
     */
    final List<SoftThread> threads;
    /**
     * Breakpoints currently written to target memory; setBreakpoint, clearBreakpoint and the
     * breakpoint match in onThreadStopped all lock on this list.
     */
    private final List breakpoints;

    /**
     * Creates a symbol lookup with a zero starting bias and a memory reader over the executable
     * file, then delegates to the public constructor.
     */
    private Debugger(CompilerConfig config, File executableFile, OS os, Arch arch, int port, IDevice device) {
        this(config, executableFile, new ExecutableSymbolLookup(0L, executableFile.getAbsolutePath()), new ExecutableMemoryAccess(arch, executableFile.getAbsolutePath()), os, arch, port, device);
    }

    /**
     * Order matters here. The connection must exist before the target memory reader and the
     * version query. Class addresses are relocated before they are indexed. The event thread
     * starts last, so its handlers only run once the registry and the address map are filled.
     * Connection failures are wrapped in a DebuggerException, while a failure during loading
     * closes the connection and rethrows the original throwable.
     */
    public Debugger(CompilerConfig config, File executableFile, ExecutableSymbolLookup symbolTable, ExecutableMemoryAccess memoryAccess, OS os, Arch arch, int port, IDevice device) {
        this.listeners = new ArrayList();
        this.classInfosByAddress = new HashMap();
        this.closing = false;
        this.finished = false;
        this.autoResume = true;
        this.threads = new ArrayList<SoftThread>();
        this.breakpoints = new ArrayList();
        this.config = config;
        executableFile.getAbsolutePath();
        this.os = os;
        this.arch = arch;
        this.port = port;

        try {
            if(device != null) {
                // With a device, the channel runs over the device's connection on the given port;
                // without one, a TCP socket to localhost on that port is used.
                this.connection = new DebugChannel(device.connect(port));
            } else {
                Socket e = new Socket("localhost", port);
                // Disables Nagle's algorithm so small request and reply messages go out at once
                // instead of being held back for batching.
                e.setTcpNoDelay(true);
                this.connection = new DebugChannel(e);
            }
        } catch (Throwable t) {
            throw new DebuggerException("Couldn\'t create debugger", t);
        }

        DebugLog.log("SoftDebugger", "Established connection to app on port " + port);
        long start = System.nanoTime();
        try {
            // Memory reads made through the memoryAccess field go over the channel to the running
            // app, each bounded by the default timeout.
            this.memoryAccess = new TargetMemory(arch, this.connection, TIMEOUT_MS);
            this.symbolTable = symbolTable;
            // Here memoryAccess names the constructor parameter, which shadows the field, so class
            // metadata is parsed from the executable file rather than read over the channel.
            this.classRegistry = (new ClassInfoLoader()).parse(memoryAccess, symbolTable);
            this.classRegistry.loadAll();
            DebugLog.log("SoftDebugger", "Loading class infos took: " + (double)(System.nanoTime() - start) / 1.0E9D + "secs");
            long remoteVersion = this.connection.getRemoteVersion();
            // The bias is the value from getRemoteVersion minus the file address of the base
            // symbol. For example, a reported 0x104000 against a symbol at 0x4000 gives 0x100000,
            // which each ClassInfo.relocate then receives.
            long loaderBias = remoteVersion - symbolTable.lookup(BASE_SYMBOL_NAME);
            Iterator it = this.classRegistry.getAllClasses().iterator();

            while(it.hasNext()) {
                ClassInfo classInfo = (ClassInfo)it.next();
                classInfo.relocate(loaderBias);
                // Keyed by the relocated address, which is the address onClassLoaded looks up from
                // each event.
                this.classInfosByAddress.put(Long.valueOf(classInfo.getAddress()), classInfo);
            }

            // Stored on the shared symbol table only after the base symbol lookup above, so that
            // lookup ran before any bias was set.
            symbolTable.setLoadBias(loaderBias);
        } catch (Throwable t) {
            this.connection.close();
            // Closes the channel so a half-built debugger does not leave the connection open.
            throw t;
        }
        DebugLog.log("SoftDebugger", "Loading class infos and adjusting addresses took: " + (double)(System.nanoTime() - start) / 1.0E9D + "secs");
        this.eventThread = new Thread(new EventLoopRunner(this));
        // A daemon thread, so a session that is never closed does not keep the JVM alive.
        this.eventThread.setDaemon(true);
        this.eventThread.setName("Debug Event Thread");
        this.eventThread.start();
    }

    /**
     * Runs on the event thread and dispatches each event by type to its handler. Any throwable
     * ends the loop, including the one thrown for an unknown event type and those thrown by
     * handlers for unknown threads. The error is logged only when the thread was not interrupted
     * and close had not been called. The finally block marks the session finished and tells every
     * listener the VM disconnected, ignoring any error a listener throws.
     */
    void runEventLoop() {
        try {
            while(true) {
                Event e = this.connection.nextEvent(TIMEOUT_MS);
                if(e != null) {
                    if(e instanceof ThreadAttachedEvent) {
                        this.onThreadAttached((ThreadAttachedEvent)e);
                        continue;
                    }

                    if(e instanceof ThreadDeathEvent) {
                        this.onThreadDetached((ThreadDeathEvent)e);
                        continue;
                    }

                    if(e instanceof StopEvent) {
                        this.onThreadStopped((StopEvent)e);
                        continue;
                    }

                    if(e instanceof ThreadResumedEvent) {
                        this.onThreadResumed((ThreadResumedEvent)e);
                        continue;
                    }

                    if(e instanceof ClassLoadedEvent) {
                        this.onClassLoaded((ClassLoadedEvent)e);
                        continue;
                    }

                    throw new DebuggerException("Unknown event type: " + e.getClass().getSimpleName());
                }

                // Reached only when a poll returned no event, since every handled event continues
                // the loop; the closed flag is therefore checked between idle polls, not after
                // each event.
                if(this.connection.closed) {
                    return;
                }
            }
        } catch (Throwable t) {
            if(!Thread.interrupted() && !this.closing) {
                DebugLog.log("SoftDebugger", t);
            }
        } finally {
            this.finished = true;

            try {
                synchronized(this.listeners) {
                    Iterator it = this.listeners.iterator();

                    while(it.hasNext()) {
                        DebugEventListener eventListener = (DebugEventListener)it.next();
                        eventListener.onVmDisconnect();
                    }
                }
            } catch (Throwable ignored) {
                ;
            }

            DebugLog.log("SoftDebugger", "Shutting down event loop thread");
        }

    }

    /**
     * Records the runtime load address on the class, then looks for the thread whose object
     * address equals the event's thread pointer. An unknown nonzero pointer is logged and no
     * listener is told, while a zero pointer with no match still produces onClassLoaded. When the
     * event carries frames and the thread is known, the thread's frames are rebuilt and listeners
     * get onMethodEntered instead of onClassLoaded.
     */
    private void onClassLoaded(ClassLoadedEvent e) {
        ClassInfo classInfo = (ClassInfo)this.classInfosByAddress.get(Long.valueOf(e.getClassAddress()));
        if(classInfo == null) {
            DebugLog.log("SoftDebugger", "Couldn\'t find class info for address 0x%s", new Object[]{Long.toHexString(e.getClassAddress())});
        } else {
            classInfo.setLoadAddress(e.getLoadAddress());
            SoftThread owner = null;
            // Searches a copy from getThreads, so the thread lock is not held during the search.
            Iterator it = this.getThreads().iterator();

            while(it.hasNext()) {
                SoftThread thread = (SoftThread)it.next();
                if(thread.getThreadRef().getAddress() == e.getThreadPtr()) {
                    owner = thread;
                    break;
                }
            }

            if(owner == null && e.getThreadPtr() != 0L) {
                DebugLog.log("SoftDebugger", "Couldn\'t find thread for thread ptr: 0x%s", new Object[]{Long.toHexString(e.getThreadPtr())});
                DebugLog.log("SoftDebugger", "Threads: " + this.getThreads());
            } else {
                if(e.getFrames() != null && owner != null) {
                    FrameInfo[] frames = e.getFrames();
                    owner.setFrames(this.buildFrames(owner, frames));
                }

                synchronized(this.listeners) {
                    Iterator listenerIt = this.listeners.iterator();

                    while(listenerIt.hasNext()) {
                        DebugEventListener l = (DebugEventListener)listenerIt.next();
                        if(owner != null && e.getFrames() != null) {
                            l.onMethodEntered(owner, classInfo);
                        } else {
                            l.onClassLoaded(classInfo);
                        }
                    }

                }
            }
        }
    }

    /**
     * Reads the VM object at the event's pointer through target memory, pairs it with the native
     * thread pointer, and adds the thread before listeners get onThreadStart. The thread lock is
     * released before the listener lock is taken.
     */
    private void onThreadAttached(ThreadAttachedEvent attachedEvent) {
        VmObject registry = VmObject.read(this.classRegistry, this.memoryAccess, attachedEvent.getPointer());
        SoftThread debugThread = new SoftThread(this, registry, attachedEvent.getThreadPtr());
        synchronized(this.threads) {
            this.threads.add(debugThread);
        }

        DebugLog.log("SoftDebugger", "Thread " + debugThread.getName() + " attached");
        synchronized(this.listeners) {
            Iterator it = this.listeners.iterator();

            while(it.hasNext()) {
                DebugEventListener l = (DebugEventListener)it.next();
                l.onThreadStart(debugThread);
            }
        }
    }

    /**
     * A thread is removed only when both its native thread pointer and its object address match
     * the event; with no match nothing is logged or reported. Listeners get onThreadDeath while
     * the thread lock is still held.
     */
    private void onThreadDetached(ThreadDeathEvent threadDeathEvent) {
        synchronized(this.threads) {
            Iterator toRemove = this.threads.iterator();
            SoftThread detached = null;

            while(toRemove.hasNext()) {
                SoftThread candidate = (SoftThread)toRemove.next();
                if(candidate.getThreadPtr() == threadDeathEvent.getThreadPtr() && candidate.getThreadRef().getAddress() == threadDeathEvent.getPointer()) {
                    detached = candidate;
                    toRemove.remove();
                    break;
                }
            }

            if(detached != null) {
                DebugLog.log("SoftDebugger", "Thread " + detached.getName() + " dettached");
                synchronized(this.listeners) {
                    Iterator it = this.listeners.iterator();

                    while(it.hasNext()) {
                        DebugEventListener l2 = (DebugEventListener)it.next();
                        l2.onThreadDeath(detached);
                    }
                }
            }
        }
    }

    /**
     * Matches on the thread object's address; an unknown address throws, which ends the event
     * loop. Listeners get onThreadResumed with no thread argument.
     */
    private void onThreadResumed(ThreadResumedEvent resumedEvent) {
        synchronized(this.threads) {
            SoftThread t = null;
            Iterator it = this.threads.iterator();

            while(it.hasNext()) {
                SoftThread l = (SoftThread)it.next();
                if(l.getThreadRef().getAddress() == resumedEvent.getPointer()) {
                    t = l;
                    break;
                }
            }

            if(t == null) {
                throw new DebuggerException("Couldn\'t find thread for address 0x" + Long.toHexString(resumedEvent.getPointer()));
            } else {
                synchronized(this.listeners) {
                    Iterator listenerIt = this.listeners.iterator();

                    while(listenerIt.hasNext()) {
                        DebugEventListener l2 = (DebugEventListener)listenerIt.next();
                        l2.onThreadResumed();
                    }

                }
            }
        }
    }

    /**
     * Rebuilds the stopped thread's frames, then reports by stop reason. A breakpoint stop whose
     * top frame matches a registered breakpoint gives onBreakpointHit, and an unmatched one gives
     * onThreadSuspended. A step gives onThreadPaused, a suspension gives onThreadSuspended, and an
     * exception gives onExceptionThrown. A reason outside these four gets no callback, and an
     * unknown thread address throws and ends the event loop.
     */
    private void onThreadStopped(StopEvent stopEvent) {
        synchronized(this.threads) {
            SoftThread t = null;
            Iterator threadIt = this.threads.iterator();

            while(threadIt.hasNext()) {
                SoftThread l = (SoftThread)threadIt.next();
                if(l.getThreadRef().getAddress() == stopEvent.getThreadPtr()) {
                    t = l;
                    break;
                }
            }

            if(t == null) {
                throw new DebuggerException("Couldn\'t find thread for address 0x" + Long.toHexString(stopEvent.getThreadPtr()));
            } else {
                long start = System.nanoTime();
                SoftFrame[] frames = this.buildFrames(t, stopEvent.getFrames());
                t.setFrames(frames);
                DebugLog.log("SoftDebugger", "Reconstructing frames took: " + (double)(System.nanoTime() - start) / 1.0E9D + "secs");
                BreakpointLocation hit = null;
                if(stopEvent.getReason() == StopReason.Breakpoint) {
                    // Only the top frame, index 0, is compared. A match needs the same line and an
                    // equal method debug info; the breakpoint's class is not compared.
                    SoftFrame f = frames[0];
                    synchronized(this.breakpoints) {
                        Iterator it = this.breakpoints.iterator();

                        while(it.hasNext()) {
                            BreakpointLocation b = (BreakpointLocation)it.next();
                            if(f.getLine() == b.getLine() && f.getMethodDebugInfo().equals(b.getMethodDebugInfo())) {
                                hit = b;
                                break;
                            }
                        }
                    }
                }

                synchronized(this.listeners) {
                    Iterator listenerIt = this.listeners.iterator();

                    while(listenerIt.hasNext()) {
                        DebugEventListener l1 = (DebugEventListener)listenerIt.next();
                        if(stopEvent.getReason() == StopReason.Breakpoint) {
                            if(hit == null) {
                                l1.onThreadSuspended();
                            } else {
                                l1.onBreakpointHit(t, hit);
                            }
                        } else if(stopEvent.getReason() == StopReason.Stepped) {
                            l1.onThreadPaused(t);
                        } else if(stopEvent.getReason() == StopReason.Suspended) {
                            l1.onThreadSuspended();
                        } else if(stopEvent.getReason() == StopReason.Exception) {
                            l1.onExceptionThrown(t, stopEvent.getAddress(), stopEvent.isCaught());
                        }
                    }
                }

                // Resumes only after every listener has seen the exception, using the default
                // timeout; with autoResume off the thread stays stopped.
                if(stopEvent.getReason() == StopReason.Exception && this.autoResume) {
                    DebugLog.log("SoftDebugger", "Auto-resuming thread after exception event");
                    t.resume(TIMEOUT_MS);
                }

            }
        }
    }

    /**
     * Turns raw frame infos into SoftFrames in the same order, giving each frame its array
     * position as its index, starting at 0. The class is found by name, the method by matching its
     * implementation address, and the debug info from the compiler config. When the config has
     * none, a MethodDebugInfo is built from the method's name, descriptor and generated symbol
     * with 0 as the last argument, so every frame still gets one, though without line or method
     * tables. It expects each frame's class and method to be present in the registry.
     */
    private SoftFrame[] buildFrames(SoftThread thread, FrameInfo[] frameInfos) {
        SoftFrame[] frames = new SoftFrame[frameInfos.length];

        for(int index = 0; index < frameInfos.length; ++index) {
            FrameInfo frameInfo = frameInfos[index];
            ClassInfo classInfo = this.classRegistry.find(frameInfo.getClassName());
            MethodInfo methodInfo = null;
            Iterator it = classInfo.getMethods().iterator();

            while(it.hasNext()) {
                MethodInfo method = (MethodInfo)it.next();
                if(method.getImplAddr() == frameInfo.getMethodAddress()) {
                    methodInfo = method;
                    break;
                }
            }

            MethodDebugInfo debugInfo = this.config.findMethod(classInfo.getName(), methodInfo.getName(), methodInfo.getDescriptor());
            if(debugInfo == null) {
                String symbol = Symbols.methodSymbol(methodInfo.getOwner().getName(), methodInfo.getName(), methodInfo.getDescriptor());
                debugInfo = new MethodDebugInfo(methodInfo.getName(), methodInfo.getDescriptor(), symbol, 0);
                DebugLog.log("SoftDebugger", "Couldn\'t find method debug info for method " + classInfo.getName() + "#" + methodInfo.getName() + methodInfo.getDescriptor() + ", generating artifical one without line/method tables");
            }

            frames[index] = new SoftFrame(this, thread, classInfo, methodInfo, debugInfo, frameInfo.getLine(), frameInfo.getFramePointer(), index);
        }

        return frames;
    }

    /**
     * Locks the list so the event thread never iterates it while it changes; the same applies to
     * removeListener.
     */
    public final void addListener(DebugEventListener listener) {
        synchronized(this.listeners) {
            this.listeners.add(listener);
        }
    }

    public final void removeListener(DebugEventListener listener) {
        synchronized(this.listeners) {
            this.listeners.remove(listener);
        }
    }

    public final Arch getArch() {
        return this.arch;
    }

    private OS getOs() {
        return this.os;
    }

    private int getPort() {
        return this.port;
    }

    public final DebugChannel getConnection() {
        return this.connection;
    }

    public final MemoryAccess getMemoryAccess() {
        return this.memoryAccess;
    }

    public final ExecutableSymbolLookup getSymbolTable() {
        return this.symbolTable;
    }

    public final ClassInfoRegistry getClassRegistry() {
        return this.classRegistry;
    }

    private CompilerConfig getConfig() {
        return this.config;
    }

    /**
     * Suspends the threads from a snapshot one at a time, each call with the full timeout; threads
     * that attach during the loop are not included.
     */
    public final void suspendAll(int timeout) {
        Iterator it = this.getThreads().iterator();

        while(it.hasNext()) {
            SoftThread thread = (SoftThread)it.next();
            thread.suspend(timeout);
        }

    }

    /**
     * Resumes only when no known thread has any frames; for example, one thread holding 3 frames
     * means nothing is resumed. With no threads at all it does resume, through the zero-address
     * path in resumeThreads.
     */
    public final void resumeAllIfIdle(int timeout) {
        boolean allSuspended = true;
        Iterator it = this.getThreads().iterator();

        while(it.hasNext()) {
            SoftThread thread = (SoftThread)it.next();
            if(thread.getFrames().length > 0) {
                allSuspended = false;
                break;
            }
        }

        if(allSuspended) {
            this.resumeThreads(timeout);
        }

    }

    /**
     * With an empty thread list, a single resumeThread call with address 0 goes straight to the
     * channel; otherwise each thread is resumed separately with the same timeout.
     */
    public final void resumeThreads(int timeout) {
        List threads = this.getThreads();
        if(threads.isEmpty()) {
            this.connection.resumeThread(0L, timeout);
        } else {
            Iterator it = threads.iterator();

            while(it.hasNext()) {
                SoftThread thread = (SoftThread)it.next();
                thread.resume(timeout);
            }
        }

    }

    /**
     * The waiter is created before the threads are resumed, so it already exists before any stop
     * that resuming can cause; then it waits up to the timeout.
     */
    private void runToLine(String methodClass, int line, int timeout) {
        BreakpointWaiter waiter = new BreakpointWaiter(this, methodClass, line);
        this.resumeThreads(timeout);
        waiter.awaitBreakpoint(timeout);
    }

    /**
     * Returns a copy made under the lock, so callers can iterate it while the event thread adds or
     * removes threads.
     */
    public final List<SoftThread> getThreads() {
        synchronized(this.threads) {
            return new ArrayList<SoftThread>(this.threads);
        }
    }

    /**
     * Polls every 100 ms until the event loop has ended. It returns at once if the current thread
     * is already interrupted, and stops if the sleep is interrupted, which clears the interrupt
     * flag.
     */
    public final void awaitFinished() {
        while(!this.finished) {
            if(Thread.currentThread().isInterrupted()) {
                return;
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                break;
            }
        }

    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Only the first call acts. Setting closing before closing the channel stops the event loop
     * from logging the error this causes. Interrupting and then joining the thread means the
     * disconnect listeners have run by the time close returns, unless the join itself is
     * interrupted.
     */
    @Override
    public final void close() {
        if(!this.closing) {
            this.closing = true;
            this.connection.close();
            this.eventThread.interrupt();

            try {
                this.eventThread.join();
            } catch (InterruptedException e) {
                ;
            }

        }
    }

    /**
     * Picks the first registered class whose binary name ends with the given text, so "Foo" can
     * match both com/x/Foo and com/x/BarFoo, and the registry's order decides which one wins. It
     * then takes the first method whose line table contains the line and delegates to
     * setBreakpoint. No matching class or method throws a DebuggerException.
     */
    public final BreakpointLocation setBreakpointByLine(String mclass, int line, int timeout) {
        ClassInfo classInfo = null;
        Iterator it = this.classRegistry.getAllClasses().iterator();

        while(it.hasNext()) {
            ClassInfo candidate = (ClassInfo)it.next();
            if(candidate.getName().endsWith(mclass)) {
                classInfo = candidate;
                break;
            }
        }

        if(classInfo == null) {
            throw new DebuggerException("No class matching \'" + mclass + "\' found");
        } else {
            List methodDebugInfos = this.config.loadMethods(classInfo.getName());
            MethodDebugInfo methodDebugInfo = null;
            Iterator methodIt = methodDebugInfos.iterator();

            while(methodIt.hasNext()) {
                MethodDebugInfo method = (MethodDebugInfo)methodIt.next();
                if(method.getLines().toSortedList().contains(Integer.valueOf(line))) {
                    methodDebugInfo = method;
                    break;
                }
            }

            if(methodDebugInfo == null) {
                throw new DebuggerException("Couldn\'t find method for class \'" + classInfo.getName() + "\' containing line number " + line);
            } else {
                return this.setBreakpoint(classInfo, methodDebugInfo, line, timeout);
            }
        }
    }

    /**
     * Returns the existing location when one is already set for an equal method debug info and
     * line, without writing memory again. Otherwise it finds the method's table by its function
     * name with "[bptable]" appended, and a lookup result of 0 throws. The line must lie between
     * the method's lowest and highest line, inclusive, or an IllegalArgumentException is thrown.
     */
    public final BreakpointLocation setBreakpoint(ClassInfo methodInfo, MethodDebugInfo methodDebugInfo, int line, int timeout) {
        synchronized(this.breakpoints) {
            Iterator it = this.breakpoints.iterator();

            while(it.hasNext()) {
                BreakpointLocation existing = (BreakpointLocation)it.next();
                if(existing.getMethodDebugInfo().equals(methodDebugInfo) && line == existing.getLine()) {
                    return existing;
                }
            }

            String bptblSymbol = methodDebugInfo.getFunctionName() + "[bptable]";
            long bptblAddress = this.symbolTable.lookup(bptblSymbol);
            if(bptblAddress == 0L) {
                throw new DebuggerException("Couldn\'t find bptable for " + methodDebugInfo.getFunctionName());
            } else {
                int lineStart = methodDebugInfo.getLines().getMin();
                int lineEnd = methodDebugInfo.getLines().getMax();
                if(line >= lineStart && line <= lineEnd) {
                    // One bit per line: byte offset is index / 8, bit is index % 8
                    long address = bptblAddress + (long)((line - lineStart) >> 3);
                    byte value = (byte)(1 << ((line - lineStart) & 7));
                    this.connection.writeByteValue(address, value, timeout);
                    // The ClassInfo argument is kept in the location, but it plays no part in the
                    // duplicate check above.
                    BreakpointLocation breakpoint = new BreakpointLocation(methodInfo, methodDebugInfo, line);
                    this.breakpoints.add(breakpoint);
                    return breakpoint;
                } else {
                    throw new IllegalArgumentException("Index " + line + " not within range [" + lineStart + "," + lineEnd + "]");
                }
            }
        }
    }

    public final void clearBreakpoint(BreakpointLocation breakpoint, int timeout) {
        synchronized(this.breakpoints) {
            MethodDebugInfo methodDebugInfo = breakpoint.getMethodDebugInfo();
            String bptblSymbol = methodDebugInfo.getFunctionName() + "[bptable]";
            long bptblAddress = this.symbolTable.lookup(bptblSymbol);
            if(bptblAddress == 0L) {
                throw new DebuggerException("Couldn\'t find bptable for " + methodDebugInfo.getFunctionName());
            } else {
                int lineStart = methodDebugInfo.getLines().getMin();
                int index = breakpoint.getLine();
                long address = bptblAddress + (long)((index - lineStart) >> 3);
                byte mask = (byte)(1 << ((index - lineStart) & 7));
                byte inverted = (byte)(~mask);
                this.connection.writeByte(address, inverted, timeout);
                this.breakpoints.remove(breakpoint);
            }
        }
    }

    /**
     * Enables the feature on the channel once for each class the filter resolves to; a filter that
     * matches nothing sends nothing.
     */
    public final void setClassFilter(String filter, int timeout) {
        Iterator it = this.resolveClassNames(filter).iterator();

        while(it.hasNext()) {
            String className = (String)it.next();
            this.connection.enableFeature(className, timeout);
        }

    }

    /**
     * Disables the feature once for each class the filter resolves to, using the same resolution
     * as setClassFilter.
     */
    public final void clearClassFilter(String filter, int timeout) {
        Iterator it = this.resolveClassNames(filter).iterator();

        while(it.hasNext()) {
            String className = (String)it.next();
            this.connection.disableFeature(className, timeout);
        }

    }

    private boolean isAutoResume() {
        return this.autoResume;
    }

    /**
     * Read by the event thread at each exception stop, so the change applies from the next one on.
     */
    public final void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Converts dots to slashes, then picks a match mode. A leading "*" means a suffix match,
     * otherwise a trailing "*" means a prefix match, and otherwise an exact registry lookup gives
     * one name or an empty list. Because the leading star is checked first, "com.foo.*" becomes
     * the prefix "com/foo/" and "*Foo*" becomes the suffix "Foo*". A lone "*" becomes the empty
     * suffix, which matches every class.
     */
    private List resolveClassNames(String filter) {
        String binaryName = filter.replace('.', '/');
        List result;
        if(binaryName.startsWith("*")) {
            String suffix = binaryName.substring(1);
            result = this.findClassesEndingWith(suffix);
        } else if(binaryName.endsWith("*")) {
            result = this.findClassesStartingWith(binaryName.substring(0, binaryName.length() - 1));
        } else {
            ClassInfo classInfo = this.classRegistry.find(binaryName);
            if(classInfo == null) {
                return Collections.emptyList();
            }

            result = Arrays.asList(new String[]{classInfo.getName()});
        }

        return result;
    }

    private List findClassesEndingWith(String suffix) {
        ArrayList result = new ArrayList();
        Iterator it = this.classRegistry.getAllClasses().iterator();

        while(it.hasNext()) {
            ClassInfo classInfo = (ClassInfo)it.next();
            if(classInfo.getName().endsWith(suffix)) {
                result.add(classInfo.getName());
            }
        }

        return result;
    }

    private List findClassesStartingWith(String prefix) {
        ArrayList result = new ArrayList();
        Iterator it = this.classRegistry.getAllClasses().iterator();

        while(it.hasNext()) {
            ClassInfo classInfo = (ClassInfo)it.next();
            if(classInfo.getName().startsWith(prefix)) {
                result.add(classInfo.getName());
            }
        }

        return result;
    }

    /**
     * Matches by equals on each thread's VM object over a snapshot, and returns null when no
     * thread matches.
     */
    public final SoftThread findThread(VmObject registry) {
        Iterator it = this.getThreads().iterator();

        while(it.hasNext()) {
            SoftThread t = (SoftThread)it.next();
            if(t.getThreadRef().equals(registry)) {
                return t;
            }
        }

        return null;
    }

    /**
     * The 5000 ms also used for event polls, target memory reads and auto-resume.
     */
    public static int defaultTimeout() {
        return TIMEOUT_MS;
    }
}
