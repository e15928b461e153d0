/*
 * Tracks one debuggee thread, identified by its native pointer, together with a suspend count, the
 * last step depth and the cached stack frames. setFrames counts one suspension and stores the
 * frames, and resume discards them and sends the resume command only when the count drops to zero.
 * step and stepWithFrames turn the top two frames into program-counter ranges and pass them to the
 * connection's commands. The invoke methods pass calls through those commands, and invokeMethod
 * first maps the descriptor's return type to a ValueKind. Every access to the mutable state is
 * synchronized on the instance.
 */
package com.zalvolin.debug.server.soft;

import com.zalvolin.debug.compiler.Modifiers;
import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.DebugLog;
import com.zalvolin.debug.server.model.ClassRecord;
import com.zalvolin.debug.server.metadata.MethodRecord;
import com.zalvolin.debug.server.values.JavaType;
import com.zalvolin.debug.server.values.ObjectField;
import com.zalvolin.debug.server.values.ObjectModel;

public final class SoftThread {    
    
    private static final String tag = "SoftDebugger";

    private final VmConnection connection;
    private final ObjectModel runtime;
    private final long threadPtr;
    /**
     * Only setFrames raises this count and only resume lowers it; suspend leaves it unchanged.
     */
    private int suspendCount = 0;
    /**
     * -1 is the value that means no stepping, and stepWithFrames also accepts -1.
     */
    private int stepDepth = -1;
    private SoftFrame[] frames = new SoftFrame[0];

    public SoftThread(VmConnection connection, ObjectModel runtime, long threadPtr) {
        this.connection = connection;
        this.runtime = runtime;
        this.threadPtr = threadPtr;
    }

    public final ObjectModel getRuntime() {
        return runtime;
    }

    public final long getThreadPtr() {
        return threadPtr;
    }

    public final String getName() {
        // Looks up the field layout of java/lang/Thread on every call, then reads the name field
        // through the class table.
        ObjectField nameField = runtime.classFields(connection.getClassTable().findClass("java/lang/Thread")).field("name");
        return nameField.read(connection.getClassTable(), false);
    }

    /**
     * Returns an int flag rather than a boolean: 1 while the count is positive, otherwise 0.
     */
    public final int isSuspended() {
        synchronized (this) {
            return suspendCount > 0 ? 1 : 0;
        }
    }
    
    public final int getSuspendCount() {
        synchronized (this) {
            return suspendCount;
        }
    }    

    /**
     * Only sends the command; the count and frames change later, when setFrames runs.
     */
    public final void suspend(int eid) {
       connection.getCommands().suspend(threadPtr, eid);            
    }

    public final void resume(int eid) {
        synchronized (this) {
            // Frames are dropped on every resume, even when the thread stays suspended, so
            // getFrames returns an empty array until setFrames runs again.
            frames = new SoftFrame[0];
            suspendCount--;
            // The clamp means an extra resume sends the command anyway: a count of 0 drops to -1,
            // is reset to 0, and then passes the check below. A count of 2 drops to 1 and sends
            // nothing.
            if (suspendCount < 0) {
                suspendCount = 0;
            }
            if (suspendCount == 0) {
               connection.getCommands().resume(threadPtr, eid);                
            }
        }
    }

    public final SoftFrame[] getFrames() {
        synchronized (this) {
            return frames;
        }
    }

    public final void setFrames(SoftFrame[] frames) {
        synchronized (this) {
            this.suspendCount++;
            this.frames = frames;
        }
    }

    public final void step(int depth, int eid) {
        synchronized (this) {
            // frames[0] is used as the current frame and frames[1] as its caller; with one frame
            // cached the caller is null, and with none both are null.
            stepWithFrames(depth, eid, frames.length > 0 ? frames[0] : null, frames.length >= 2 ? frames[1] : null);
        }
    }
    
    public final void stepWithFrames(int depth, int eid, SoftFrame frame0, SoftFrame frame1) {
        synchronized (this) {
            // A thread that is not suspended is ignored entirely, and stepDepth keeps its old
            // value.
            if (suspendCount <= 0) {
                return;
            }

            if (depth == 0) {
                // Step into                   
                long pc1 = 0L;
                long pc2 = Long.MAX_VALUE;                                   
                // Step into covers the whole address space in both ranges, from 0 to
                // Long.MAX_VALUE.
                connection.getCommands().setStepRange(threadPtr, pc1, pc2, 0L, Long.MAX_VALUE, eid);
                DebugLog.log(tag, "Set up stepping into: pclow/pchigh: 0x%s-0x%s, pclow2:pchigh2: 0x%s-0x%s", 
                        Long.toHexString(pc1), Long.toHexString(pc2), Long.toHexString(0L),
                        Long.toHexString(Long.MAX_VALUE));
            } else if (depth == 1) {               
                // Step over                                     
                if (frame0 != null) {
                    long pc1 = frame0.getMethodSignature().getCodeAddress();
                    // Each range runs from the method's code address to address plus code size.
                    // Without a caller the second range stays 0 to 0, and without frame0 no
                    // command is sent even though stepDepth still becomes 1.
                    long pc2 = pc1 + frame0.getMethodSignature().getCodeSize();
                    long pc3 = 0;
                    long pc4 = 0;
                    if (frame1 != null) {
                        pc3 = frame1.getMethodSignature().getCodeAddress();
                        pc4 = pc3 + frame1.getMethodSignature().getCodeSize();
                    }
                    connection.getCommands().setStepRange(threadPtr, pc1, pc2, pc3, pc4, eid);
                    DebugLog.log(tag, "Set up stepping over: pclow/pchigh: 0x%s:0x%s, pclow2:pchigh2: 0x%s-0x%s", 
                            Long.toHexString(pc1), Long.toHexString(pc2), Long.toHexString(pc3),
                            Long.toHexString(pc4));
                }
            } else if (depth == 2) {
                // Step out
                if ((frame1 != null) && (!Modifiers.hasNoCode(frame1.getMethodSignature().getModifiers()))) {
                    // Runs only when the caller has code. Both ranges are set to the caller's
                    // code, and otherwise nothing is sent but stepDepth still becomes 2.
                    long pc1 = frame1.getMethodSignature().getCodeAddress();
                    long pc2 = pc1 + frame1.getMethodSignature().getCodeSize();                
                    connection.getCommands().setStepRange(threadPtr, pc1, pc2, pc1, pc2, eid);
                    DebugLog.log(tag, "Set up stepping out: pclow/pchigh: 0x%s:0x%s, pclow2:pchigh2: 0x%s-0x%s", 
                            Long.toHexString(pc1), Long.toHexString(pc2), Long.toHexString(pc1),
                            Long.toHexString(pc2));
                }                    
            } else if (depth == -1) {
                // No stepping
            } else {
                // The exception is thrown before the assignment below, so an unknown depth leaves
                // stepDepth unchanged.
                throw new DebuggerException("Unknown step depth: " + depth);
            }
            stepDepth = depth;
        }
    }
    
    public final ThreadInfo invokeMethod(long objectPtr, MethodRecord m, int eid, Object... args) {

        // The text after the last ')' is the return type, so "(I)J" yields "J".
        JavaType t = JavaType.fromDescriptor(m.getDescriptor().substring(m.getDescriptor().lastIndexOf(')') + 1));        
        ValueKind expectedReturnType = ValueKind.Void;
        switch (t) {
        case Boolean:
            expectedReturnType = ValueKind.Boolean; break;
        case Byte:
            expectedReturnType = ValueKind.Byte; break;
        case Char:
            expectedReturnType = ValueKind.Char; break;
        case Short:
            expectedReturnType = ValueKind.Short; break;
        case Int:
            expectedReturnType = ValueKind.Integer; break;
        case Long:
            expectedReturnType = ValueKind.Long; break;
        case Float:
            expectedReturnType = ValueKind.Float; break;
        case Double:
            expectedReturnType = ValueKind.Double; break;
        case Void:
            expectedReturnType = ValueKind.Void; break;
        case Object:
        case Array:
            // Object and Array results both map to ValueKind.Object, and Int maps to
            // ValueKind.Integer.
            expectedReturnType = ValueKind.Object; break;
        default:
            throw new DebuggerException("Unknown return type " + t);
        }
        
        // The boolean argument is true whenever bit value 8 of the method's modifiers is set.
        return connection.getCommands().invoke(threadPtr, objectPtr, m.getName(), m.getDescriptor(), (m.getModifiers() & 8) > 0, expectedReturnType, eid, args);
    }
       
    public final ThreadInfo findClass(String name, int eid) {
        // eid is not passed on here; the command receives the fixed value 5000 instead.
        // invokeByMethod does the same.
        return connection.getCommands().findClass(threadPtr, name, 5000);
    }
    
    public final ThreadInfo invokeByMethod(int methodIndex, ClassRecord method, int eid) {
        return connection.getCommands().invokeByMethod(threadPtr, methodIndex, method, 5000);
    }
    
    private int getStepDepth() {
        synchronized (this) {
            return stepDepth;
        }
    }
    
    public final ThreadInfo invokeRaw(long objectPtr, MethodRecord m, int eid, Object... args) {
        // Unlike invokeMethod, no return kind or modifier flag is sent, only the name, descriptor,
        // eid and arguments.
        return connection.getCommands().invokeRaw(threadPtr, objectPtr, m.getName(), m.getDescriptor(), eid, args);
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + " [threadPtr=" + Long.toHexString(threadPtr) + "]";
    }
}
