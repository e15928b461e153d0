/*
 * Serves a JDWP debugger client from a natively compiled target. Each overridden DebugHost method
 * looks up the ids it receives, checks them, and reads or writes target memory through the
 * Debugger's MemoryAccess and class registry. It then writes the reply through a PacketWriter and
 * returns a JDWP error code, with 0 meaning success. Objects, classes, fields, methods and frames
 * become wire ids through five ObjectIds tables that share one counter, so ids sent in one reply
 * are resolved again by later commands. Commands that run code in the target, such as creating
 * strings, arrays or class objects and invoking methods, need a thread that is already suspended,
 * and event requests are passed on to an EventRequestProcessor.
 */
package com.zalvolin.debug.server.dispatch;

import com.zalvolin.debug.compiler.CompilerConfig;
import com.zalvolin.debug.compiler.LineNumberSet;
import com.zalvolin.debug.compiler.LocalVariableInfo;
import com.zalvolin.debug.compiler.MethodDebugInfo;
import com.zalvolin.debug.compiler.VariableTable;
import com.zalvolin.debug.compiler.SourcePathLocator;
import com.zalvolin.debug.server.DebugLog;
import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.ObjectIds;
import com.zalvolin.debug.server.jdwp.EventRequest;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;
import com.zalvolin.debug.server.classinfo.ClassInfo;
import com.zalvolin.debug.server.classinfo.FieldInfo;
import com.zalvolin.debug.server.classinfo.MethodInfo;
import com.zalvolin.debug.server.memory.MemoryAccess;
import com.zalvolin.debug.server.channel.DebugEventListener;
import com.zalvolin.debug.server.channel.Debugger;
import com.zalvolin.debug.server.channel.InvokeResult;
import com.zalvolin.debug.server.channel.Pointer;
import com.zalvolin.debug.server.channel.SoftFrame;
import com.zalvolin.debug.server.channel.SoftThread;
import com.zalvolin.debug.server.thread.ConstantValue;
import com.zalvolin.debug.server.thread.MemoryValue;
import com.zalvolin.debug.server.thread.Value;
import com.zalvolin.debug.server.thread.ValueType;
import com.zalvolin.debug.server.thread.VmField;
import com.zalvolin.debug.server.thread.VmObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.robovm.compiler.clazz.Clazz;
import org.robovm.compiler.config.Config;

/**
 * Answers JDWP commands by inspecting and controlling the target through a {@link Debugger}.
 * Error codes, type tags and class status values are the JDWP protocol constants.
 *
 * @see Debugger
 */
public final class SoftVmInterface extends DebugHost {

    /** Timeout in milliseconds passed to thread operations. */
    private static final int timeoutMillis = 5000;

    /** Line numbers at or above this value are reported as unavailable (-1). **/
    
    private static int unavailableThreshold = 
            1024*1024;

    private String label;

    /**
     * The debugger controlling the target.
     */
    final Debugger vm;

    /**
     * Receives every set and clear event request; it is built with this interface and the same
     * thread timeout used by the commands here.
     */
    final EventRequestProcessor eventQueue;
    private Config config;
    /**
     * These id tables hold, in order: target objects (threads, groups, strings, arrays, class
     * objects), ClassInfo entries, FieldInfo entries, MethodInfo entries and SoftFrame entries.
     * Every lookup casts objectFor's result to the kind its table holds, so an id must be resolved
     * in the table that issued it.
     */
    final ObjectIds objectIds;
    final ObjectIds classIds;
    private ObjectIds fieldIds;
    final ObjectIds methodIds;
    private ObjectIds frameIds;
    
    /**
     * Used only by writeSourceFile to find the source file of a compiled class.
     */
    private SourcePathLocator sourcePathLocator;
    /**
     * Supplies MethodDebugInfo (line sets and variable tables) by class name, method name and
     * descriptor; the line-table, variable-table and stack-value commands depend on it.
     */
    final CompilerConfig methodInfoProvider;
    /**
     * Maps a java.lang.Class instance handed out by writeClassObject to its ClassInfo, so
     * writeReflectedType can answer without running code in the target.
     */
    private Map objectClassMap = new HashMap();
    
    /**
     * The five ObjectIds tables are created before the listener is registered, so any event
     * arriving through the handler can already be given ids.
     */
    public SoftVmInterface(Debugger vm, Config compilerConfig) {
        this.vm = vm;
        this.eventQueue = new EventRequestProcessor(this, timeoutMillis);
        
        this.config = compilerConfig;
        // One counter seeded at 1 is shared by all five tables rather than each table having its
        // own.
        final AtomicLong idCounter = new AtomicLong(1);
        objectIds = new ObjectIds(idCounter);
        classIds = new ObjectIds(idCounter);
        fieldIds = new ObjectIds(idCounter);
        methodIds = new ObjectIds(idCounter);
        frameIds = new ObjectIds(idCounter);
        
        // Both helpers are built from the same compiler configuration that writeSourceFile later
        // uses to load classes.
        sourcePathLocator = new SourcePathLocator(this.config);
        this.methodInfoProvider = new CompilerConfig(compilerConfig);
        
        // handler is assigned by its field initializer, which Java runs before this constructor
        // body, so the listener added here is never null.
        vm.addListener(this.handler);
        vm.setAutoResume(false);
    }

    /**
     * Forwards debugger events to this interface.
     */
    private final DebugEventListener handler = new Forwarder(this);


    /**
     * Writes the VirtualMachine.Version reply in JDWP field order: description string, JDWP major
     * version 1, JDWP minor version 5, VM version string and VM name.
     */
    @Override
    public final short writeVersion(PacketWriter writer) {
        writer.writeString("RoboVM");
        writer.writeInt(1);
        writer.writeInt(5);
        writer.writeString("1000.100.10.1");
        writer.writeString("The awesome RoboVM virtual machine");
        return 0;
    }



    /**
     * Writes the five JDWP id sizes in protocol order (field, method, object, reference type,
     * frame). Every id here is written as a 64-bit value, so each size must stay 8 or the client
     * would misparse every later packet.
     */
    @Override
    public final short writeSizes(PacketWriter writer) {
        // all id sizes are 8 bytes
        writer.writeInt(8);
        writer.writeInt(8);
        writer.writeInt(8);
        writer.writeInt(8);
        writer.writeInt(8);
        return 0;
    }

    /**
     * Seven flags in JDWP Capabilities order; the last three (owned monitor info, current
     * contended monitor, monitor info) are true, and writeThreadOwnedMonitors and
     * writeThreadCurrentContendedMonitor answer those with empty results.
     */
    @Override
    public final short writeCapabilities(PacketWriter writer) {
        // report which capabilities are supported
        writer.writeBoolean(false);
        writer.writeBoolean(false);
        writer.writeBoolean(false);
        writer.writeBoolean(false);
        writer.writeBoolean(true);
        writer.writeBoolean(true);
        writer.writeBoolean(true);
        return 0;
    }

    /**
     * The CapabilitiesNew reply needs exactly 32 flags: 12 written here, 9 below and 11 from the
     * loop, for 12 + 9 + 11 = 32. The first seven match writeCapabilities.
     */
    @Override
    public final short writeExtendedCapabilities(PacketWriter writer) {
        writer.writeBoolean(false);
        writer.writeBoolean(false);
        writer.writeBoolean(false);
        writer.writeBoolean(false);
        writer.writeBoolean(true);
        writer.writeBoolean(true);
        writer.writeBoolean(true);
        writer.writeBoolean(false);
        writer.writeBoolean(false);
        writer.writeBoolean(false);
        writer.writeBoolean(false);
        writer.writeBoolean(true);        

        writer.writeBoolean(false);
        writer.writeBoolean(false);
        writer.writeBoolean(false);
        writer.writeBoolean(false);
        writer.writeBoolean(false);
        writer.writeBoolean(false);
        writer.writeBoolean(false);
        writer.writeBoolean(false);
        writer.writeBoolean(false);
        // The range 22 to 32 inclusive runs 11 times and fills the remaining flag slots with
        // false.
        for(int i = 22; i <= 32; i++) {
            writer.writeBoolean(false);
        }
        return 0;
    }

    /**
     * Answers a lookup by signature with either one matching class or none. JDWP allows several,
     * but the registry's find returns at most one.
     */
    @Override
    public final short writeClassInfoBySignature(String classSignature,
            PacketWriter writer) {

        final ClassInfo classInfo = vm.getClassRegistry().find(classSignature);
        // A non-array class is reported only once its class object address is nonzero; array
        // classes are reported even without one.
        if (classInfo != null && (classInfo.getClassObjectAddress(vm.getClassRegistry(), vm.getMemoryAccess()) != 0 || classInfo.isArray())) {
            writer.writeInt(1);
            if (classInfo.isArray()) {
                writer.writeByte((byte) 3); // ARRAY
            } else if (classInfo.isInterface()) {
                writer.writeByte((byte) 2); // INTERFACE
            } else {
                writer.writeByte((byte) 1); // CLASS
            }
            // The reply carries the class id, then the status read from target memory, matching
            // the count written above.
            writer.writeLong(classIds.idFor(classInfo));
            writer.writeInt(classInfo.getStatus(vm.getClassRegistry(), vm.getMemoryAccess()));
        } else {
            writer.writeInt(0);
        }
        return 0;
    }
    
    /**
     * Every SoftThread is reported by the id of its java.lang.Thread object, so later thread
     * commands find the SoftThread again by comparing getThreadRef() with the object behind that
     * id.
     */
    @Override
    public final short writeAllThreads(PacketWriter writer) {
        final List<SoftThread> threads = vm.getThreads();
        writer.writeInt(threads.size());
        
        for (int i = 0; i < threads.size(); i++) {
            final VmObject threadRef = threads.get(i).getThreadRef();
            writer.writeLong(objectIds.idFor(threadRef));
        }
        return 0;
    }

    /**
     * Collects the root group of each thread's group chain. The HashSet removes duplicates when
     * many threads share a root, so the count written below is the number of distinct roots.
     */
    @Override
    public final short writeTopLevelThreadGroups(PacketWriter writer) {
        final List<SoftThread> threads = vm.getThreads();
        final Set<VmObject> topLevelGroups = new HashSet<VmObject>();
        
        for (SoftThread thread : threads) {
            // The thread object is viewed as java/lang/Thread so its group field can be read
            // whatever the thread's actual subclass is.
            VmObject tg = thread.getThreadRef().withClassInfo(vm.getClassRegistry().find("java/lang/Thread")).getField("group").readObject(vm.getClassRegistry());
            if (tg != null) {
                VmObject next = tg.withClassInfo(vm.getClassRegistry().find("java/lang/ThreadGroup"));
                VmObject parent;
                // Walks parent links until a group whose parent is null; that last group is the
                // top-level one. Example: thread group "worker" with parent "main" with parent
                // "system" gives "system".
                while ((parent = next.getField("parent").readObject(vm.getClassRegistry())) != null) {
                    next = parent;
                }
                topLevelGroups.add(next);
            }
        }
        
        writer.writeInt(topLevelGroups.size());
        
        for (VmObject tg : topLevelGroups) {
            writer.writeId(objectIds.idFor(tg));
        }

        return 0;
    }

    @Override
    public final short returnNotImplemented() {
        return 99; // NOT_IMPLEMENTED
    }

    /**
     * Suspends threads one by one with the shared timeout, whereas resumeAllThreads makes a single
     * call on the debugger.
     */
    @Override
    public final short suspendAllThreads() {
        for (SoftThread thread : vm.getThreads()) {
            thread.suspend(timeoutMillis);
        }
        return 0;
    }

    @Override
    public final short resumeAllThreads() {
        vm.resumeThreads(timeoutMillis);
        return 0;
    }

    @Override
    public final short doNothing() {
        return 0;
    }

    /**
     * Creates a string in the target whose text is fieldName, by asking a suspended thread to run
     * the allocation; the reply is the new string's object id.
     */
    @Override
    public final short createString(String fieldName, PacketWriter writer) {
        SoftThread suspendableThread = null;
        // Because the loop continues instead of breaking, it keeps the last thread in getThreads()
        // order that has a nonzero suspend count.
        for (SoftThread thread : vm.getThreads()) {
            if (thread.getSuspendCount() > 0) {
                suspendableThread = thread;
                continue;
            }
        }
        
        // Without a suspended thread nothing can run in the target, so the command fails.
        if (suspendableThread == null) {
            return 99; // NOT_IMPLEMENTED
        }
        
        InvokeResult r = suspendableThread.newString(fieldName, timeoutMillis);
        // A positive object id in the result marks a failed call, in the same way invokeMethod
        // reports it as the second value of its reply.
        if (r.getObjectId() > 0) {
            return 99; // NOT_IMPLEMENTED
        }
        
        // The returned Pointer is read back as a VmObject and registered, so later StringReference
        // commands can resolve it.
        VmObject o = VmObject.read(vm.getClassRegistry(), vm.getMemoryAccess(), ((Pointer)r.getValue()).getAddress());
        long resultId = objectIds.idFor(o);
        writer.writeId(resultId);
        
        return 0;
    }

    /**
     * Reports an empty class path and boot class path, with "/" as the base directory.
     */
    @Override
    public final short writeClassPaths(PacketWriter writer) {
        writer.writeString("/"); // base directory
        writer.writeInt(0); // no class paths
        writer.writeInt(0); // no boot class paths
        return 0;
    }

    @Override
    public final short returnUnsupported() {
        return 99; // NOT_IMPLEMENTED
    }
    
    /**
     * Both all-classes commands share one writer; the generic variant only adds an empty generic
     * signature per class.
     */
    @Override
    public final short writeAllClassesWithGenerics(PacketWriter writer) {
        return writeAllClassesImpl(writer, true);
    }

    @Override
    public final short writeAllClasses(PacketWriter writer) {
        return writeAllClassesImpl(writer, false);
    }

    /**
     * Writes every class in the registry as tag, class id, signature, optional generic signature
     * and status.
     */
    private short writeAllClassesImpl(PacketWriter writer, boolean withGenerics) {
        final List<ClassInfo> allClasses = vm.getClassRegistry().getAllClasses();
        // Status depends only on whether the class has a status address. For example, a class with
        // status address 0 is reported as 3, meaning VERIFIED(1) plus PREPARED(2) without
        // INITIALIZED(4).
        writer.writeInt(allClasses.size());
        for (ClassInfo clazz : allClasses) {
            
            // the typeTag
            if (clazz.isArray()) {
                writer.writeByte((byte) 3); // ARRAY
            } else if (clazz.isInterface()) {
                writer.writeByte((byte) 2); // INTERFACE
            } else {
                writer.writeByte((byte) 1); // CLASS
            }
            
            // classId
            writer.writeId(classIds.idFor(clazz));
            
            // signature
            writer.writeString(clazz.getSignature());
            
            // The empty string stands for "no generic signature", which JDWP allows.
            if (withGenerics) {
            // generic signature (none, yet)
                writer.writeString("");
            }

            // status
            if (clazz.getStatusAddress() != 0) {
                writer.writeInt(7); // VERIFIED | PREPARED | INITIALIZED
            } else {
                // if not initialized
                writer.writeInt(3); // VERIFIED | PREPARED
            }
        }
        return 0;
    }

    @Override
    public final short writeClassSignature(long classId, PacketWriter writer) {
        return writeClassSignatureImpl(classId, writer, false);
    }

    @Override
    public final short writeClassSignatureWithGeneric(long classId,
            PacketWriter writer) {
        return writeClassSignatureImpl(classId, writer, true);
    }

    /**
     * Writes the JDWP signature of a class id, for example "java/lang/String" becomes
     * "Ljava/lang/String;" through signatureFor, while array names such as "[I" are sent
     * unchanged.
     */
    private short writeClassSignatureImpl(long classId, PacketWriter writer,
            boolean withGeneric) {
        // A class id unknown to the table gives null here and so INVALID_CLASS below.
        final ClassInfo classInfo = (ClassInfo) classIds.objectFor(classId);
        if (classInfo == null) {
            return 21; // INVALID_CLASS
        }
        
        final String classNameWithPackage = classInfo.getName();
        // signature
        writer.writeString(signatureFor(classInfo, classNameWithPackage));

        if (withGeneric) {
            writer.writeString("");
        }
        return 0;
    }

    /**
     * Reads the class loader pointer from the class object. When that read fails, yields null,
     * points at the system loader, or the class is an array, it writes the object read from the
     * systemClassLoader symbol instead.
     */
    @Override
    public final short writeClassLoader(long classId, PacketWriter writer) {
        final ClassInfo classInfo = (ClassInfo) classIds.objectFor(classId);
        if (classInfo == null) {
            return 21; // INVALID_CLASS
        }
        // retrieve classloader
        VmObject classLoader = null;
        try {
            // the class loader pointer is stored at a fixed offset in the class object
            final MemoryValue classObjectPointer = new MemoryValue(vm.getMemoryAccess(), vm.getMemoryAccess().getArch().is32Bit() ? classInfo.getClassObjectAddress(vm.getClassRegistry(), vm.getMemoryAccess()) + 32 : classInfo.getClassObjectAddress(vm.getClassRegistry(), vm.getMemoryAccess()) + 64, ValueType.Object);
            // Any Throwable from building or reading the pointer is only logged, so classLoader
            // stays null and the system loader is used below.
            classLoader = classObjectPointer.readObject(vm.getClassRegistry());            
        } catch (Throwable th) {
            DebugLog.log("Couldn't retrieve class loader, trying system class loader", th);
        }
        // The symbol's address is used both to recognise the system loader and as the address read
        // in the fallback.
        long systemLoader = vm.getSymbolTable().lookup("systemClassLoader");
        
        // A loader equal to the system loader is read again from the symbol so the same VmObject
        // source, and thus the same id, is used in every case.
        if (classLoader == null || classLoader.getAddress() == systemLoader || classInfo.isArray()) {
            // use the system class loader, if we aren't able to retrieve the correct one
            classLoader = new MemoryValue(vm.getMemoryAccess(), systemLoader, ValueType.Object).readObject(vm.getClassRegistry());
        }
        writer.writeLong(objectIds.idFor(classLoader));
        return 0;
    }

    /**
     * Modifiers come straight from ClassInfo.getModifiers with no masking.
     */
    @Override
    public final short writeClassModifiers(long classId, PacketWriter writer) {
        final ClassInfo classInfo = (ClassInfo) classIds.objectFor(classId);
        if (classInfo == null) {
            return 21; // INVALID_CLASS
        }
        writer.writeInt(classInfo.getModifiers());
        return 0;
    }

    @Override
    public final short writeClassFields(long classId, PacketWriter writer) {
        return writeFieldsImpl(classId, writer, false);
    }

    @Override
    public final short writeClassFieldsWithGeneric(long classId,
            PacketWriter writer) {
        return writeFieldsImpl(classId, writer, true);
    }

    /**
     * Writes the class's declared fields as field id, name, descriptor, optional empty generic
     * signature and modifier flags. Each FieldInfo gets an id here, which the value commands later
     * resolve.
     */
    private short writeFieldsImpl(long classId, PacketWriter writer, boolean withGeneric) {
        final ClassInfo classInfo = (ClassInfo) classIds.objectFor(classId);
        if (classInfo == null) {
            return 21; // INVALID_CLASS
        }
        final List<FieldInfo> fields = classInfo.getFields();
        writer.writeInt(fields.size());
        for (FieldInfo field : fields) {
            writer.writeId(fieldIds.idFor(field));
            writer.writeString(field.getName());
            writer.writeString(field.getDescriptor());
            if (withGeneric) {
                writer.writeString("");
            }
            writer.writeInt(field.getModifierFlags());
        }
        return 0;
    }

    @Override
    public final short writeClassMethods(long classId, PacketWriter writer) {
        return writeMethodsImpl(classId, writer, false);
    }

    @Override
    public final short writeClassMethodsWithGeneric(long classId,
            PacketWriter writer) {
        return writeMethodsImpl(classId, writer, true);
    }

    /**
     * Writes the class's methods as method id, name, descriptor, optional empty generic signature
     * and modifier flags, and logs each one. The method ids issued here are what the line-table,
     * variable-table and invoke commands receive.
     */
    private short writeMethodsImpl(long classId, PacketWriter writer, boolean withGeneric) {
        final ClassInfo classInfo = (ClassInfo) classIds.objectFor(classId);
        if (classInfo == null) {
            return 21; // INVALID_CLASS
        }
        final List<MethodInfo> methods = classInfo.getMethods();
        
        writer.writeInt(methods.size());
        for (MethodInfo method : methods) {
            writer.writeLong(methodIds.idFor(method));
            writer.writeString(method.getName());
            writer.writeString(method.getDescriptor());
            if (withGeneric) {
                writer.writeString("");
            }
            writer.writeInt(method.getModifierFlags());
            // Logging happens once per method, so large classes produce one log line for each
            // method reported.
            DebugLog.log("SoftVmInterface", "Reporting method: %s.%s", classInfo.getName(),
                    method.getName());
        }
        
        return 0;
    }

    /**
     * Validates every requested field before writing any output, so a bad id produces an error
     * with an empty reply rather than a partly written one.
     */
    @Override
    public final short writeStaticFieldValues(long classId, long[] fieldRefs,
            PacketWriter writer) {
        
        final ClassInfo klass = (ClassInfo) classIds.objectFor(classId);
        if (klass == null) {
            return 21; // INVALID_CLASS
        }
        
        // all requested fields must exist and be static
        for (long fieldId : fieldRefs) {
            // An id that resolves to nothing and a field that is not static both give
            // INVALID_FIELDID.
            final FieldInfo field = (FieldInfo) fieldIds.objectFor(fieldId);
            if (field == null) {
                return 25; // INVALID_FIELDID
            }
            
            if (!Modifier.isStatic(field.getModifierFlags())) {
                return 25; // INVALID_FIELDID
            }
        }
        
        // Static field values are read relative to the class object address of the class named by
        // classId, not of the field's owner.
        long instanceAddress = klass.getClassObjectAddress(vm.getClassRegistry(), vm.getMemoryAccess());
        writer.writeInt(fieldRefs.length);
        for (long fieldId : fieldRefs) {
            final FieldInfo field = (FieldInfo) fieldIds.objectFor(fieldId);
            // Each VmField is built from the class object address and the FieldInfo, and
            // writeValue then reads it from target memory with a type tag.
            Value value = new VmField(vm.getMemoryAccess(), instanceAddress, field);
            writeValue(value, writer);
        }
        
        return 0;
    }

    /**
     * Sends only the source file's simple name; arrays, classes that the compiler configuration
     * cannot load, and classes whose source cannot be located all give ABSENT_INFORMATION.
     */
    @Override
    public final short writeSourceFile(long classId, PacketWriter writer) {
        final ClassInfo classInfo = (ClassInfo) classIds.objectFor(classId);
        if (classInfo == null) {
            return 21; // INVALID_CLASS
        }
        
        if (classInfo.isArray()) {
            return 101; // ABSENT_INFORMATION
        }
        
        final Clazz cl = config.getClazzes().load(classInfo.getName());
        if (cl == null) {
            return 101; // ABSENT_INFORMATION
        }
        
        // The false argument is passed through to locateOrCreate; a null result is treated as no
        // source available.
        final File sourceFile = sourcePathLocator.locateOrCreate(config, cl, false);
        if (sourceFile == null) {
            return 101; // ABSENT_INFORMATION
        }
        
        writer.writeString(sourceFile.getName());
        
        return 0;
    }
    
    @Override
    public final short writeClassStatus(long classId,
            PacketWriter writer) {
        final ClassInfo klass = (ClassInfo) classIds.objectFor(classId);
        if (klass == null) {
            return 21; // INVALID_CLASS
        }
        writer.writeInt(klass.getStatus(vm.getClassRegistry(), vm.getMemoryAccess()));
        return 0;
    }

    /**
     * Each interface name is resolved through the class registry and written as a class id, in the
     * order getInterfaceNames returns.
     */
    @Override
    public final short writeInterfaces(long classId, PacketWriter writer) {
        final ClassInfo klass = (ClassInfo) classIds.objectFor(classId);
        if (klass == null) {
            return 21; // INVALID_CLASS
        }
        
        // write interfaces
        final List<String> interfaces = klass.getInterfaceNames();
        writer.writeInt(interfaces.size());
        for (String name : interfaces) {
            final ClassInfo ifaceClazz = vm.getClassRegistry().find(name);
            writer.writeId(classIds.idFor(ifaceClazz));
        }
        return 0;
    }

    /**
     * Writes the object id of the java.lang.Class instance for a class id and records the pairing
     * in objectClassMap. Array classes have no stored class object, so their Class is obtained by
     * calling Class.forName in a suspended thread.
     */
    @Override
    public final short writeClassObject(long klass, PacketWriter writer) {
        final ClassInfo classInfo = (ClassInfo) classIds.objectFor(klass);
        if (classInfo == null) {
            return 21; // INVALID_CLASS
        }
        
        // return the java.lang.Class instance for the class with the given class
        // id.
        VmObject clazzInstance = null;
        if (classInfo.isArray()) {
            // array classes are resolved by calling Class.forName() in a suspended thread
            SoftThread useableThread = null;
            // The first suspended thread in getThreads() order is used to run the calls.
            for (SoftThread thread : vm.getThreads()) {
                if (thread.getSuspendCount() > 0) {
                    useableThread = thread;
                    break;
                }
            }
            final VmObject arrayClassObject;
            long classClassObject = vm.getClassRegistry().find("java/lang/Class")
                    .getClassObjectAddress(vm.getClassRegistry(), vm.getMemoryAccess());
            // The forName method is looked up before the thread check, so a missing method gives
            // INVALID_CLASS even when no thread is suspended.
            final MethodInfo forNameMethod = vm.getClassRegistry().find("java/lang/Class")
                    .findMethod("forName", "(Ljava/lang/String;)Ljava/lang/Class;");
            if (forNameMethod == null) {
                return 21; // INVALID_CLASS
            }
            if (useableThread == null) {
                return 13; // THREAD_NOT_SUSPENDED
            }
            
            // forName needs a target String, so the array class name is created first; a nonzero
            // object id means that step failed.
            InvokeResult invokeResult = useableThread.newString(classInfo.getName(), timeoutMillis);
            if (invokeResult.getObjectId() != 0) {
                return 21; // INVALID_CLASS
            }
            
            // The static forName call is run with java.lang.Class's class object address as its
            // receiver address and the new string as its only argument.
            invokeResult = useableThread.invoke(classClassObject, forNameMethod,
                    timeoutMillis, (Pointer)invokeResult.getValue());
            if (invokeResult.getObjectId() != 0) {
                return 21; // INVALID_CLASS
            } else {
                arrayClassObject = VmObject.read(vm.getClassRegistry(), vm.getMemoryAccess(), ((Pointer)invokeResult.getValue()).getAddress());
            }
            
            clazzInstance = arrayClassObject;
        } else {
            // For other classes the class object is read directly from the address the registry
            // gives.
            clazzInstance = new MemoryValue(vm.getMemoryAccess(), classInfo.getClassObjectAddress(vm.getClassRegistry(), vm.getMemoryAccess()),
                ValueType.Object).readObject(vm.getClassRegistry());
        }

        if (clazzInstance == null) {
            return 21; // INVALID_CLASS
        }

        final long id = objectIds.idFor(clazzInstance);
        
        writer.writeLong(id);
        
        // Remembering the pair lets writeReflectedType map this object back to its ClassInfo
        // without running getName in the target.
        objectClassMap.put(clazzInstance, classInfo);
        
        return 0;
    }

    /**
     * Writes the superclass id, with id 0 for java/lang/Object, which has none.
     */
    @Override
    public final short writeSuperclass(long classId, PacketWriter writer) {
        final ClassInfo classInfo = (ClassInfo) classIds.objectFor(classId);
        if (classInfo == null) {
            return 20; // INVALID_OBJECT
        } else {
        
            if (classInfo.getName().equals("java/lang/Object")) {
                writer.writeId(0);
            } else {
                // The superclass name is resolved through the registry; any other class is given
                // an id in the class table.
                final ClassInfo superclass = vm.getClassRegistry().find(classInfo.getSuperclassName());
                final long id = classIds.idFor(superclass);
                writer.writeId(id);
            }
         return 0;
        }
    }
    
    /**
     * Reads a count, then for each entry a field id followed by a value whose width depends on the
     * field descriptor. For example, "I" reads 4 bytes and "J" reads 8. Runtime failures while
     * reading or writing are rethrown as DebuggerException.
     */
    @Override
    public final short setFieldValues(long classId, PacketReader reader) {
        final ClassInfo classInfo = (ClassInfo) classIds.objectFor(classId);
        if (classInfo == null) {
            return 21; // INVALID_CLASS
        }
        
        try {
            int numValues = reader.readInt();
            for (int i = 0; i < numValues; i++) {
                final FieldInfo fieldInfo = (FieldInfo) fieldIds.objectFor(reader.readLong());
                final ClassInfo clazz = fieldInfo.getOwner();
                // Static field address is the owner class's class object address plus the field
                // offset. For example, a class object at 0x1000 and offset 24 gives 0x1018.
                long address = clazz.getClassObjectAddress(vm.getClassRegistry(), vm.getMemoryAccess()) + fieldInfo.getOffset();
                
                // Boolean values are normalised: any nonzero incoming byte is stored as 1.
                if (fieldInfo.getDescriptor().equals("Z")) { // bool
                    vm.getMemoryAccess().writeByte(address, (byte)(reader.readByte() != 0 ? 1 : 0));
                } else if (fieldInfo.getDescriptor().equals("B")) { // byte
                    vm.getMemoryAccess().writeByte(address, reader.readByte());
                } else if (fieldInfo.getDescriptor().equals("C")) { // char
                    vm.getMemoryAccess().writeChar(address, reader.readChar());
                } else if (fieldInfo.getDescriptor().equals("S")) { // short
                    vm.getMemoryAccess().writeShort(address, reader.readShort());
                } else if (fieldInfo.getDescriptor().equals("I")) { // int
                    vm.getMemoryAccess().writeInt(address, reader.readInt());
                } else if (fieldInfo.getDescriptor().equals("J")) { // long
                    vm.getMemoryAccess().writeLong(address, reader.readLong());
                } else if (fieldInfo.getDescriptor().equals("F")) { // float
                    vm.getMemoryAccess().writeFloat(address, reader.readFloat());
                } else if (fieldInfo.getDescriptor().equals("D")) { // double
                    vm.getMemoryAccess().writeDouble(address, reader.readDouble());
                } else {
                    // Any other descriptor is treated as a reference: the value is an object id,
                    // and an id unknown to the table stores a null pointer.
                    final long valueId = reader.readLong();
                    final VmObject object = (VmObject) objectIds.objectFor(valueId);
                    vm.getMemoryAccess().writePointer(address, object == null ? 0 : object.getAddress());
                }
            }
        } catch (RuntimeException e) {
            throw new DebuggerException("Error while reading field values", e);
        }
        
        return 0;
    }
    
    /**
     * Checks the class, method and class object before handing off to invokeMethod with a false
     * flag, which makes it call invoke rather than newInstance.
     */
    @Override
    public final short invokeStaticMethod(long classId, long threadId, long methodId,
            byte[] argumentTypes, Object[] argumentValues, int invokeOptions, PacketWriter writer) {

        final ClassInfo klass = (ClassInfo) classIds.objectFor(classId);
        if (klass == null) {
            return 21; // INVALID_CLASS
        }
        
        final MethodInfo method = (MethodInfo) methodIds.objectFor(methodId);
        if (method == null) {
            return 23; // INVALID_METHODID
        }

        // The method's owner must be the class itself or one of its superclasses, as isSubclassOf
        // reports.
        if (!klass.isSubclassOf(vm.getClassRegistry(), method.getOwner())) {
            return 21; // INVALID_CLASS
        }

        // A zero class object address means the class has no usable class object, so the call
        // cannot be made.
        long klassAddress = klass.getClassObjectAddress(vm.getClassRegistry(), vm.getMemoryAccess());
        if (klassAddress == 0) {
            return 21; // INVALID_CLASS
        }
        
        // The class object address is passed where an object method would pass the receiver's
        // address.
        return invokeMethod(threadId, klassAddress, false, method, argumentTypes, argumentValues, invokeOptions, writer);
    }

    /**
     * Same checks as invokeStaticMethod, but the true flag makes invokeMethod allocate an object
     * and run the constructor.
     */
    @Override
    public final short newInstance(long classId, long threadId, long methodId,
            byte[] argumentTypes, Object[] argumentValues, int invokeParams,
            PacketWriter writer) {
        final ClassInfo klass = (ClassInfo) classIds.objectFor(classId);
        if (klass == null) {
            return 21; // INVALID_CLASS
        }
        
        final MethodInfo method = (MethodInfo) methodIds.objectFor(methodId);
        if (method == null) {
            return 23; // INVALID_METHODID
        }

        if (!klass.isSubclassOf(vm.getClassRegistry(), method.getOwner())) {
            return 21; // INVALID_CLASS
        }

        long klassAddress = klass.getClassObjectAddress(vm.getClassRegistry(), vm.getMemoryAccess());
        if (klassAddress == 0) {
            return 21; // INVALID_CLASS
        }
        return invokeMethod(threadId, klassAddress, true, method, argumentTypes, argumentValues, invokeParams, writer);
    }

    /**
     * Allocates an array in the target from an array class id and length, using the last suspended
     * thread found, and writes the new array as a tagged value.
     */
    @Override
    public final short writeNewArray(long arrayTypeId, int length,
            PacketWriter writer) {
        SoftThread suspendableThread = null;
        for (SoftThread thread : vm.getThreads()) {
            if (thread.getSuspendCount() > 0) {
                suspendableThread = thread;
                continue;
            }
        }
        if (suspendableThread == null) {
            return 99; // NOT_IMPLEMENTED
        }
        
        // Below, the component class name is the array name without its first character, for
        // example "[I" gives "I" and "[[J" gives "[J"; each of these must be in the registry.
        final ClassInfo klass = (ClassInfo) classIds.objectFor(arrayTypeId);
        if (klass == null) {
            return 99; // NOT_IMPLEMENTED
        }

        // component type of the array class
        final ClassInfo componentType = vm.getClassRegistry().find(klass.getName().substring(1));
        if (componentType == null) {
            return 99; // NOT_IMPLEMENTED
        }                       
        
        // A positive object id in the result marks a failed allocation.
        final InvokeResult invokeResult = suspendableThread.newArray(length, componentType, timeoutMillis);
        if (invokeResult.getObjectId() > 0) {
            return 99; // NOT_IMPLEMENTED
        }
        // The new array's address is wrapped as an Object-typed constant, so writeValue reads it
        // and tags it '[' because its class is an array.
        writeValue(new ConstantValue(vm.getMemoryAccess(), ((Pointer)invokeResult.getValue()).getAddress(), ValueType.Object), writer);        
        return 0;
    }

    /**
     * Builds the method's line table from compiler debug info, using line numbers as code indexes
     * because no separate code indexes are kept.
     */
    @Override
    public final short writeMethodLineTable(long classId, long methodId,
            PacketWriter writer) {
        final ClassInfo classInfo = (ClassInfo) classIds.objectFor(classId);
        if (classInfo == null) {
            return 20; // INVALID_OBJECT
        }
        
        final MethodInfo methodInfo = (MethodInfo) methodIds.objectFor(methodId);
        if (methodInfo == null) {
            return 23; // INVALID_METHODID
        }

        // Debug info is looked up by class name, method name and descriptor; no match gives
        // INVALID_METHODID.
        final MethodDebugInfo methodDebugInfo = methodInfoProvider.findMethod(classInfo.getName(), methodInfo.getName(), methodInfo.getDescriptor());
        if (methodDebugInfo == null) {
            return 23; // INVALID_METHODID
        }
        
        final LineNumberSet lineNumbers = methodDebugInfo.getLines();
        // Lines at or above the threshold are sent as -1. For example, lines {10, 12, 2000000}
        // give start 10, end -1, and the entries (10,10), (12,12) and (-1,-1).
        writer.writeLong(lineNumbers.getMin() >= unavailableThreshold ? -1 : lineNumbers.getMin());
        writer.writeLong(lineNumbers.getMax() >= unavailableThreshold ? -1 : lineNumbers.getMax());
        writer.writeInt(lineNumbers.size());
        // Each entry writes the same number twice, as the 64-bit code index and as the 32-bit line
        // number.
        for (Integer number : (List<Integer>) lineNumbers.toSortedList()) {
            writer.writeLong(number >= unavailableThreshold ? -1 : number);
            writer.writeInt(number >= unavailableThreshold ? -1 : number);
        }
        
        DebugLog.log("SoftVmInterface", "Reporting line numbers for method %s.%s: %s", classInfo.getName(), methodInfo.getName(),
                Arrays.toString(lineNumbers.toSortedList().toArray()));
        return 0;
    }
    
    @Override
    public final short writeVariableTable(long classId, long methodId,
            PacketWriter writer) {
        return writeVariableTableImpl(classId, methodId, writer, false);
    }

    @Override
    public final short writeVariableTableWithGeneric(long classId,
            long methodId, PacketWriter writer) {
        return writeVariableTableImpl(classId, methodId, writer, true);
    }
 
    /**
     * Writes the variable table: the argument count, the number of variables, and for each
     * variable its start line as code index, name, descriptor, optional empty generic signature,
     * length and slot.
     */
    private short writeVariableTableImpl(long classId, long methodId, PacketWriter writer, boolean withGeneric) {
        final ClassInfo classInfo = (ClassInfo) classIds.objectFor(classId);
        if (classInfo == null) {
            return 20; // INVALID_OBJECT
        }
        
        final MethodInfo methodInfo = (MethodInfo) methodIds.objectFor(methodId);
        if (methodInfo == null) {
            return 23; // INVALID_METHODID
        }

        // Missing debug info gives INVALID_METHODID, as in the line table.
        final MethodDebugInfo methodDebugInfo = methodInfoProvider.findMethod(classInfo.getName(), methodInfo.getName(), methodInfo.getDescriptor());
        if (methodDebugInfo == null) {
            return 23; // INVALID_METHODID
        }

        final VariableTable params = methodDebugInfo.getVariables();

        // number of method arguments among the variables
        int argCount = 0;
        // Only variables flagged isArg count as arguments; all variables, arguments included, are
        // listed below.
        for (LocalVariableInfo parameter : params.getVariables()) {
            if (parameter.isArg()) {
                argCount++;
            }
        }
        writer.writeInt(argCount);

        writer.writeInt(params.getVariables().size());

        for (Iterator<LocalVariableInfo> iter = params.getVariables().iterator(); iter.hasNext(); ) {
            final LocalVariableInfo parameter = iter.next();

            // Start lines act as code indexes, matching writeMethodLineTable, so a debugger sees a
            // variable in scope over the same line numbers.
            writer.writeLong(parameter.getStartLine());
            writer.writeString(parameter.getName());
            writer.writeString(parameter.getTypeDescriptor());
            if (withGeneric) {
                writer.writeString("");
            }

            // Length covers both end points. For example, start 5 and end 9 give 1 + 9 - 5 = 5.
            writer.writeInt(1 + parameter.getEndLine() - parameter.getStartLine());
            writer.writeInt(parameter.getIndex());
        }
        return 0;
    }
    
    /**
     * A null class info here means the object read from the target could not be matched to a
     * class, which is raised as a DebuggerException instead of an error code.
     */
    @Override
    public final short writeObjectReferenceType(long objectId,
            PacketWriter writer) {
        final VmObject objectRef = (VmObject) objectIds.objectFor(objectId);
        if (objectRef == null) {
            return 20; // INVALID_OBJECT
        }
        
        final ClassInfo classInfo = objectRef.getClassInfo();
        if (classInfo == null) {
            throw new DebuggerException("Couldn't retrieve class info for object " + objectRef);
        }
        
        // Type tag 3 is ARRAY, 2 is INTERFACE and 1 is CLASS, as in every tag written in this
        // class.
        if (classInfo.isArray()) {
            writer.writeByte((byte) 3); // ARRAY
        } else if (classInfo.isInterface()) {
            writer.writeByte((byte) 2); // INTERFACE
        } else {
            writer.writeByte((byte) 1); // CLASS
        }

        writer.writeId(classIds.idFor(classInfo));
        return 0;
    }

    /**
     * Collects one VmField per requested id before writing anything, so any bad field id returns
     * INVALID_FIELDID with an empty reply.
     */
    @Override
    public final short writeFieldValues(long objectId, long[] fieldRefs,
            PacketWriter writer) {
        VmObject obj = (VmObject) objectIds.objectFor(objectId);
        if (obj == null) {
            return 20; // INVALID_OBJECT
        }

        List<VmField> fields = new ArrayList<VmField>();
        for (long fieldId : fieldRefs) {
            final FieldInfo fieldInfo = (FieldInfo) fieldIds.objectFor(fieldId);
            if (fieldInfo == null) {
                return 25; // INVALID_FIELDID
            }
            
            // Fields for which isStatic(4) holds are rejected, because this command reads instance
            // fields only.
            if (fieldInfo.isStatic(4)) {
                return 25; // INVALID_FIELDID
            }
            
            // search the object and its super objects for the field
            VmField field = null;
            // Starts at the object's own class and moves to superclass views until the field is
            // found.
            VmObject current = obj;
            do {
                for (final VmField objectField : current.getFields()) {
                    if (objectField.getField().equals(fieldInfo)) {
                        field = objectField;
                        break;
                    }
                }
                
                // asSuperclass returning the same object ends the search at the top of the
                // hierarchy; an unfound field then gives INVALID_FIELDID.
                final VmObject parent = current.asSuperclass(vm.getClassRegistry());
                if (parent != current) {
                    current = parent;
                } else {
                    break;
                }
            } while (field == null);
            if (field == null) {
                // That was indeed not a valid field...
                return 25; // INVALID_FIELDID
            }

            fields.add(field);
        }
        // Every id either adds one field or returns early, so the sizes match whenever this line
        // is reached.
        if (fieldRefs.length != fields.size()) {
            // The field number didn't match
            return 25; // INVALID_FIELDID
        }
        
        writer.writeInt(fieldRefs.length);
        for (VmField field : fields) {
            writeValue(field, writer);
        }
        
        return 0;
    }

    /**
     * Reads a count, then pairs of field id and value for a single object. The value's width comes
     * from the field's ValueType, and references arrive as object ids.
     */
    @Override
    public final short setObjectFieldValues(long objectId, PacketReader reader) {
        final VmObject obj = (VmObject) objectIds.objectFor(objectId);
        if (obj == null) {
            return 20; // INVALID_OBJECT
        }
        
        try {
            int fieldsCount = reader.readInt();
            for (int i = 0; i < fieldsCount; i++) {
                final FieldInfo fieldInfo = (FieldInfo) fieldIds.objectFor(reader.readLong());
                // The object is viewed as the field's owner class so a field declared in a
                // superclass is found by name.
                final VmField field = obj.withClassInfo(fieldInfo.getOwner()).getField(fieldInfo.getName());
                ValueType fieldType = field.getType();
                if (fieldType == ValueType.Boolean) {
                    vm.getMemoryAccess().writeByte(field.getAddress(), (byte)(reader.readByte() != 0 ? 1 : 0));
                } else if (field.getType() == ValueType.Byte) {
                    vm.getMemoryAccess().writeByte(field.getAddress(), reader.readByte());
                } else if (field.getType() == ValueType.Char) {
                    vm.getMemoryAccess().writeChar(field.getAddress(), reader.readChar());
                } else if (field.getType() == ValueType.Short) {
                    vm.getMemoryAccess().writeShort(field.getAddress(), reader.readShort());
                } else if (field.getType() == ValueType.Int) {
                    vm.getMemoryAccess().writeInt(field.getAddress(), reader.readInt());
                } else if (field.getType() == ValueType.Long) {
                    vm.getMemoryAccess().writeLong(field.getAddress(), reader.readLong());
                } else if (field.getType() == ValueType.Float) {
                    vm.getMemoryAccess().writeFloat(field.getAddress(), reader.readFloat());
                } else if (field.getType() == ValueType.Double) {
                    vm.getMemoryAccess().writeDouble(field.getAddress(), reader.readDouble());
                } else {
                    // Reference fields take an object id; an unknown id writes a null pointer.
                    final long valueId = reader.readLong();
                    final VmObject object = (VmObject) objectIds.objectFor(valueId);
                    vm.getMemoryAccess().writePointer(field.getAddress(), object == null ? 0 : object.getAddress());
                }
            }
        } catch (RuntimeException e) {
            throw new DebuggerException("Error while reading field values", e);
        }
        
        return 0;
    }    

    /**
     * Checks the method class, method and object, then invokes the method on the object's address
     * in the given thread.
     */
    @Override
    public final short invokeMethodOnObject(long objectId, long threadId,
            long classID, long methodId, byte[] argumentTypes,
            Object[] argumentValues, int invokeParams, PacketWriter writer) {

        final ClassInfo methodClass = (ClassInfo) classIds.objectFor(classID);
        if (methodClass == null) {
            return 21; // INVALID_CLASS
        }
        
        final MethodInfo method = (MethodInfo) methodIds.objectFor(methodId);
        if (method == null) {
            return 23; // INVALID_METHODID
        }
        
        // For array method classes the owner check is skipped, because the method comes from a
        // class the array type does not declare.
        if (!methodClass.isArray()) {
            if (!methodClass.isSubclassOf(vm.getClassRegistry(), method.getOwner())) {
                return 21; // INVALID_CLASS
            }
        }

        final VmObject obj = (VmObject) objectIds.objectFor(objectId);
        if (obj == null) {
            return 20; // INVALID_OBJECT
        }

        // The object's class must be methodClass or one of its subclasses, otherwise
        // INVALID_OBJECT is returned.
        if (!obj.getClassInfo().isSubclassOf(vm.getClassRegistry(), methodClass.getName())) {
            return 20; // INVALID_OBJECT
        }
        
        return invokeMethod(threadId, obj.getAddress(), false, method, argumentTypes, argumentValues, invokeParams, writer);
    }

    /**
     * Shared by the three invoke commands. It resolves the thread, converts the arguments, and
     * suspends other threads unless asked not to. It then runs the call and writes two tagged
     * values: the result, then the object id from the call's result.
     */
    private Short invokeMethod(long threadId, long objectAddress, boolean firstArgIsThis, MethodInfo methodInfo, byte[] argumentTypes, Object[] argumentValues,
            int invokeParams, PacketWriter writer) {

                // The thread id must name a java.lang.Thread object that is also one of the
                // debugger's threads; otherwise INVALID_OBJECT or INVALID_THREAD is returned.
                VmObject thread = (VmObject) objectIds.objectFor(threadId);
                if (thread == null) {
                    return 20; // INVALID_OBJECT
                }
                
                if (!thread.getClassInfo().isSubclassOf(vm.getClassRegistry(), "java/lang/Thread")) {
                    return 10; // INVALID_THREAD
                }
                
                SoftThread softThread = null;
                for (SoftThread t : vm.getThreads()) {
                    if (t.getThreadRef().equals(thread)) {
                        softThread = t;
                        break;
                    }
                }
                if (softThread == null) {
                    return 10; // INVALID_THREAD
                }
                
                // The invoking thread must already be suspended, because a running thread cannot
                // be made to run the call.
                if (softThread.getSuspendCount() == 0) {
                    return 13; // THREAD_NOT_SUSPENDED
                }
                
                // Each JDWP tagged argument becomes a Pointer for references and arrays, or the
                // boxed primitive for other types. For example, tag 'I' with 7 becomes Integer 7.
                final Object[] arguments = new Object[argumentTypes.length];
                for (int i = 0; i < argumentTypes.length; i++) {
                    byte type = argumentTypes[i];
                    Object value = argumentValues[i];
                    
                    Value arg = createValue(type, value);
                    
                    ValueType argType = arg.getType();
                    // References go through createValue, which turns an unknown object id into
                    // address 0.
                    if (argType == ValueType.Array || argType == ValueType.Object) {
                        arguments[i] = new Pointer(arg.getPointer());
                    } else {
                        arguments[i] = arg.getData();
                    }
                }
                
                // INVOKE_SINGLE_THREADED
                boolean singleThread = (invokeParams & 1) > 0;
                // Bit 1 of the options is INVOKE_SINGLE_THREADED. With options 0 every other
                // thread is suspended for the call, and with options 1 they are left as they are.
                if (!singleThread) {
                    for (SoftThread s : vm.getThreads()) {
                        if (s != softThread) {
                            s.suspend(timeoutMillis);
                        }
                    }
                }
                
                // The finally block resumes the other threads even when the invoke throws, keeping
                // suspend and resume counts balanced.
                InvokeResult result;
                try {
                     // A true flag allocates and constructs a new object; a false flag calls the
                     // method on the given address.
                     if (!firstArgIsThis) {
                       result = softThread.invoke(objectAddress, methodInfo, timeoutMillis, arguments);
                    } else {
                       result = softThread.newInstance(objectAddress, methodInfo, timeoutMillis, arguments);
                    }
                } finally {
                    // make sure we always resume all threads
                    if (!singleThread) {
                        for (SoftThread s : vm.getThreads()) {
                            if (s != softThread) {                        
                                s.resume(timeoutMillis);
                            }
                        }
                    }
                }
                
                if (!firstArgIsThis) {
                    // The return type is the descriptor text after the last ')'. For example,
                    // "(IJ)Ljava/lang/String;" gives "Ljava/lang/String;", which is Object, and
                    // "(I)V" gives Void, which is written as a bare 'V'.
                    ValueType returnType = ValueType.fromDescriptor(methodInfo.getDescriptor().substring(methodInfo.getDescriptor().lastIndexOf(')') + 1));
                    if (returnType == ValueType.Void) {
                        writeValue(new ConstantValue(vm.getMemoryAccess()), writer);
                    } else if (returnType == ValueType.Boolean) {
                        writeValue(new ConstantValue(vm.getMemoryAccess(), (Boolean)result.getValue()), writer);
                    } else if (returnType == ValueType.Byte) {
                        writeValue(new ConstantValue(vm.getMemoryAccess(), (Byte)result.getValue()), writer);
                    } else if (returnType == ValueType.Char) {
                        writeValue(new ConstantValue(vm.getMemoryAccess(), (Character)result.getValue()), writer);
                    } else if (returnType == ValueType.Short) {
                        writeValue(new ConstantValue(vm.getMemoryAccess(), (Short)result.getValue()), writer);
                    } else if (returnType == ValueType.Int) {
                        writeValue(new ConstantValue(vm.getMemoryAccess(), (Integer)result.getValue()), writer);
                    } else if (returnType == ValueType.Long) {
                        writeValue(new ConstantValue(vm.getMemoryAccess(), (Long)result.getValue()), writer);
                    } else if (returnType == ValueType.Float) {
                        writeValue(new ConstantValue(vm.getMemoryAccess(), (Float)result.getValue()), writer);
                    } else if (returnType == ValueType.Double) {
                        writeValue(new ConstantValue(vm.getMemoryAccess(), (Double)result.getValue()), writer);
                    } else if (returnType == ValueType.Object || returnType == ValueType.Array) {
                        writeValue(new ConstantValue(vm.getMemoryAccess(), ((Pointer)result.getValue()).getAddress(), ValueType.Object), writer);
                    } else {
                        throw new DebuggerException("Unknown return type: " + returnType);
                    }
                } else {
                    // A constructor call returns the new object as a Pointer, which is written as
                    // an Object-typed value.
                    Pointer p = (Pointer) result.getValue();

                    writeValue(new ConstantValue(vm.getMemoryAccess(), p.getAddress(), ValueType.Object), writer);
                }
                // The result's object id is written as an object reference after the return value;
                // the other callers treat a nonzero id from a call as failure.
                writeValue(new ConstantValue(vm.getMemoryAccess(), result.getObjectId(), ValueType.Object), writer);
                return 0;
    }
    
    @Override
    public final short returnZero() {
        return 99; // NOT_IMPLEMENTED
    }
    
    @Override
    public final short returnZeroAlt() {
        return 0;
    }
    
    @Override
    public final short unsupportedEvent() {
        return 0;
    }

    /**
     * Replies with a single false boolean and success.
     */
    @Override
    public final short writeFalseFlag(PacketWriter writer) {
        writer.writeBoolean(false);
        return 0;
    }

    /**
     * Writes the text of a java.lang.String object; an unknown id and a non-string object both
     * give INVALID_STRING.
     */
    @Override
    public final short writeStringValue(long objectId, PacketWriter writer) {
        final VmObject obj = (VmObject) objectIds.objectFor(objectId);
        if (obj == null) {
            return 506; // INVALID_STRING
        }
        
        if (!obj.getClassInfo().isSubclassOf(vm.getClassRegistry(), "java/lang/String")) {
            return 506; // INVALID_STRING
        }
        writer.writeString(obj.readString(vm.getClassRegistry(), true));
        return 0;
    }

    /**
     * The thread's name comes from the matching SoftThread, not from the Thread object's fields.
     */
    @Override
    public final short writeThreadName(long threadId,
            PacketWriter writer) {
        final VmObject thread = (VmObject) objectIds.objectFor(threadId);
        if (thread == null) {
            return 20; // INVALID_OBJECT
        }
        
        if (!thread.getClassInfo().isSubclassOf(vm.getClassRegistry(), "java/lang/Thread")) {
            return 10; // INVALID_THREAD
        }
        
        for (SoftThread t : vm.getThreads()) {
            if (t.getThreadRef().equals(thread)) {
                writer.writeString(t.getName());
                return 0;
            }
        }
        
        return 10; // INVALID_THREAD
    }
    
    /**
     * Suspends only the SoftThread whose thread object matches the id; a Thread object the
     * debugger does not list gives INVALID_THREAD.
     */
    @Override
    public final short suspendThread(long threadObject) {
        final VmObject thread = (VmObject) this.objectIds.objectFor(threadObject);
        if (thread == null) {
            return 20; // INVALID_OBJECT
        }
        
        if (!thread.getClassInfo().isSubclassOf(vm.getClassRegistry(), "java/lang/Thread")) {
            return 10; // INVALID_THREAD
        }    
        
        for (SoftThread t : vm.getThreads()) {
            if (t.getThreadRef().equals(thread)) {
                t.suspend(timeoutMillis);
                return 0;
            }
        }

        return 10; // INVALID_THREAD
    }
    
    /**
     * Mirror of suspendThread, resuming the one matching SoftThread with the shared timeout.
     */
    @Override
    public final short resumeThread(long threadObject) {
        final VmObject thread = (VmObject) this.objectIds.objectFor(threadObject);
        if (thread == null) {
            return 20; // INVALID_OBJECT
        }
        
        if (!thread.getClassInfo().isSubclassOf(vm.getClassRegistry(), "java/lang/Thread")) {
            return 10; // INVALID_THREAD
        }    
        
        for (SoftThread t : vm.getThreads()) {
            if (t.getThreadRef().equals(thread)) {
                t.resume(timeoutMillis);
                return 0;
            }
        }

        return 10; // INVALID_THREAD
    }
    
    /**
     * Every known thread is reported as RUNNING (1); only the second value, taken from
     * isSuspended(), distinguishes suspended threads.
     */
    @Override
    public final short writeThreadStatus(long threadObject, PacketWriter writer) {
        final VmObject thread = (VmObject) this.objectIds.objectFor(threadObject);
        if (thread == null) {
            return 20; // INVALID_OBJECT
        }
        
        if (!thread.getClassInfo().isSubclassOf(vm.getClassRegistry(), "java/lang/Thread")) {
            return 10; // INVALID_THREAD
        }    
        
        for (SoftThread t : vm.getThreads()) {
            if (t.getThreadRef().equals(thread)) {
                writer.writeInt(1); // RUNNING
                writer.writeInt(t.isSuspended());
                return 0;
            }
        }

        return 10; // INVALID_THREAD
    }

    /**
     * Confirms the thread is known, then reads its group field through the java/lang/Thread view.
     * A thread without a group is written as id 0.
     */
    @Override
    public final short writeThreadGroupId(long threadObject, PacketWriter writer) {
        final VmObject thread = (VmObject) this.objectIds.objectFor(threadObject);
        if (thread == null) {
            return 20; // INVALID_OBJECT
        }
        
        if (!thread.getClassInfo().isSubclassOf(vm.getClassRegistry(), "java/lang/Thread")) {
            return 10; // INVALID_THREAD
        }    
        
        boolean exists = false;
        
        for (SoftThread t : vm.getThreads()) {
            if (t.getThreadRef().equals(thread)) {
                exists = true;
                break;
            }
        }
        
        if (!exists) {
                return 10; // INVALID_THREAD
            }

        final VmObject threadGroup = thread.withClassInfo(vm.getClassRegistry().find("java/lang/Thread")).getField("group").readObject(vm.getClassRegistry());
        
        if (threadGroup == null) {
            writer.writeId(0);
            return 0;
        }
        
        long id = objectIds.idFor(threadGroup);

        writer.writeId(id);
        return 0;
    }

    /**
     * Writes frames of a suspended thread from startFrame, length frames or all remaining ones for
     * -1. Each frame becomes frame id, type tag, class id, method id and a line number used as its
     * location.
     */
    @Override
    public final short writeThreadFrames(long threadObject, int startFrame, int length, PacketWriter writer) {
        final VmObject thread = (VmObject) this.objectIds.objectFor(threadObject);
        if (thread == null) {
            return 20; // INVALID_OBJECT
        }
        
        if (!thread.getClassInfo().isSubclassOf(vm.getClassRegistry(), "java/lang/Thread")) {
            return 10; // INVALID_THREAD
        }    
        
        SoftThread t = null;
        for (SoftThread th : vm.getThreads()) {
            if (th.getThreadRef().equals(thread)) {
                t = th;
                break;
            }
        }
        
        if (t == null) {
                return 10; // INVALID_THREAD
            }
        
        // Frames can only be read while the thread's suspend count is positive.
        if (t.getSuspendCount() > 0) {
            SoftFrame[] frames = t.getFrames();
            // A negative start is clamped to 0. For example, with 10 frames, start 2 and length 3,
            // the last index is min(9, 4) = 4, so 3 frames are sent; length -1 sends frames 2 to
            // 9, which is 8 frames.
            startFrame = Math.max(0, startFrame);
            // index of the last frame to report; -1 requests all remaining frames
            length = length == -1 ? frames.length-1 : Math.min(frames.length-1, startFrame+length-1);
            writer.writeInt(length-startFrame+1);
            for (int i = startFrame; i <= length; i++) {
                SoftFrame frame = frames[i];
                ClassInfo clazz = frame.getClassInfo();
                int typeTag = 0;
                
                if (clazz.isArray()) {
                    typeTag = 3; // ARRAY
                } else if (clazz.isInterface()) {
                    typeTag = 2; // INTERFACE
                } else {
                    typeTag = 1; // CLASS
                }
                
                // Lines at or above the threshold are sent as -1, as in the line table.
                int line = frame.getLine();
                if (line >= unavailableThreshold) {
                    line = -1;
                }
                
                // Each frame gets a frame id here, which the stack-value and this-object commands
                // later resolve.
                writer.writeId(frameIds.idFor(frame));
                writer.writeByte((byte)typeTag);
                writer.writeId(classIds.idFor(clazz));
                writer.writeId(methodIds.idFor(frame.getMethod()));
                writer.writeLong(line);
            }
        } else {
            return 13; // THREAD_NOT_SUSPENDED
        }
        return 0;
    }    
    
    /**
     * Writes the total frame count of a suspended thread, using the same thread resolution as
     * writeThreadFrames.
     */
    @Override
    public final short writeFrameCountOfThread(long threadObject, PacketWriter writer) {
        final VmObject thread = (VmObject) this.objectIds.objectFor(threadObject);
        if (thread == null) {
            return 20; // INVALID_OBJECT
        }
        
        if (!thread.getClassInfo().isSubclassOf(vm.getClassRegistry(), "java/lang/Thread")) {
            return 10; // INVALID_THREAD
        }    
        
        SoftThread t = null;
        for (SoftThread th : vm.getThreads()) {
            if (th.getThreadRef().equals(thread)) {
                t = th;
                break;
            }
        }
        
        if (t == null) {
                return 10; // INVALID_THREAD
            }
        
        if (t.getSuspendCount() > 0) {
            SoftFrame[] frames = t.getFrames();
            writer.writeInt(frames.length);
        } else {
            return 13; // THREAD_NOT_SUSPENDED
        }
        return 0;
    }
    
    /**
     * Confirms the thread is known and reports an empty list of owned monitors.
     */
    @Override
    public final short writeThreadOwnedMonitors(long threadObject,
            PacketWriter writer) {
        
        final VmObject thread = (VmObject) this.objectIds.objectFor(threadObject);
        if (thread == null) {
            return 20; // INVALID_OBJECT
        }
        
        if (!thread.getClassInfo().isSubclassOf(vm.getClassRegistry(), "java/lang/Thread")) {
            return 10; // INVALID_THREAD
        }    
        
        for (SoftThread t : this.vm.getThreads()) {
            if (t.getThreadRef().equals(thread)) {
                writer.writeInt(0); // zero holder objects
                return 0;
            }
        }

        return 10; // INVALID_THREAD
    }
    
    /**
     * Confirms the thread is known and reports a null object as its contended monitor.
     */
    @Override
    public final short writeThreadCurrentContendedMonitor(long threadObject, PacketWriter writer) {
        
        final VmObject thread = (VmObject) this.objectIds.objectFor(threadObject);
        if (thread == null) {
            return 20; // INVALID_OBJECT
        }
        
        if (!thread.getClassInfo().isSubclassOf(vm.getClassRegistry(), "java/lang/Thread")) {
            return 10; // INVALID_THREAD
        }    
        
        for (SoftThread t : this.vm.getThreads()) {
            if (t.getThreadRef().equals(thread)) {
                writeValue(new ConstantValue(this.vm.getMemoryAccess(), 0L, ValueType.Object), writer);
                return 0;
            }
        }

        return 10; // INVALID_THREAD
    }

    /**
     * Reports the matching SoftThread's current suspend count.
     */
    @Override
    public final short writeThreadSuspendCount(long threadObject, PacketWriter writer) {
        
        final VmObject thread = (VmObject) this.objectIds.objectFor(threadObject);
        if (thread == null) {
            return 20; // INVALID_OBJECT
        }
        
        if (!thread.getClassInfo().isSubclassOf(vm.getClassRegistry(), "java/lang/Thread")) {
            return 10; // INVALID_THREAD
        }    
        
        for (SoftThread t : this.vm.getThreads()) {
            if (t.getThreadRef().equals(thread)) {
                writer.writeInt(t.getSuspendCount());
                return 0;
            }
        }

        return 10; // INVALID_THREAD
    }
    
    /**
     * Reads the group's name field through the java/lang/ThreadGroup view, so subclasses of
     * ThreadGroup work too.
     */
    @Override
    public final short writeThreadGroupName(long threadGroupObject, PacketWriter writer) {
        
        final VmObject threadGroup = (VmObject) objectIds.objectFor(threadGroupObject);
        
        if (threadGroup == null) {
            return 20; // INVALID_OBJECT
        }
        
        if (!threadGroup.getClassInfo().isSubclassOf(vm.getClassRegistry(), "java/lang/ThreadGroup")) {
            return 11; // INVALID_THREAD_GROUP
        }
        
        writer.writeString(threadGroup.withClassInfo(vm.getClassRegistry().find("java/lang/ThreadGroup")).getField("name").readString(vm.getClassRegistry(), true));
        return 0;
    }

    /**
     * Reads the parent field through the ThreadGroup view and writes whatever id the object table
     * gives that value.
     */
    @Override
    public final short writeThreadGroupParent(long threadGroupObject, PacketWriter writer) {
        final VmObject threadGroup = (VmObject) objectIds.objectFor(threadGroupObject);
        if (threadGroup == null) {
            return 20; // INVALID_OBJECT
        }
        
        if (!threadGroup.getClassInfo().isSubclassOf(vm.getClassRegistry(), "java/lang/ThreadGroup")) {
            return 11; // INVALID_THREAD_GROUP
        }
        
        VmObject parent = threadGroup.withClassInfo(vm.getClassRegistry().find("java/lang/ThreadGroup")).getField("parent").readObject(vm.getClassRegistry());
        writer.writeId(objectIds.idFor(parent));
        return 0;
    }

    /**
     * Writes the threads whose group field equals this group, then the child groups taken from the
     * group's groups collection.
     */
    @Override
    public final short writeThreadGroupChildren(long threadGroupObject, PacketWriter writer) {
        final VmObject threadGroup = (VmObject) objectIds.objectFor(threadGroupObject);
        if (threadGroup == null) {
            return 20; // INVALID_OBJECT
        }
        
        if (!threadGroup.getClassInfo().isSubclassOf(vm.getClassRegistry(), "java/lang/ThreadGroup")) {
            return 11; // INVALID_THREAD_GROUP
        }
        
        final VmObject toMatch = threadGroup.withClassInfo(vm.getClassRegistry().find("java/lang/ThreadGroup"));
        final List<SoftThread> threads = vm.getThreads();
        // Removes from the list returned by getThreads each thread whose group is not this group,
        // leaving only the direct member threads to count and write.
        for (Iterator<SoftThread> iter = threads.iterator(); iter.hasNext(); ) {
            SoftThread t = iter.next();
            
            VmObject tg = t.getThreadRef().withClassInfo(vm.getClassRegistry().find("java/lang/Thread")).getField("group").readObject(vm.getClassRegistry());
            if (!toMatch.equals(tg)) {
                iter.remove();
            }
        }
        
        writer.writeInt(threads.size());
        for (SoftThread t : threads) {
            writer.writeId(objectIds.idFor(t.getThreadRef()));
        }

        // The groups field is read as an object holding a backing array field and a size field;
        // only the first size elements are child groups.
        VmObject groupsObject = toMatch.getField("groups").readObject(vm.getClassRegistry());
        VmObject groupsArray = groupsObject.getField("array").readObject(vm.getClassRegistry());
        int groupsCount = groupsObject.getField("size").getInt();
        
        writer.writeInt(groupsCount);
        for (int i = 0; i < groupsCount; i++) {
            VmObject o = groupsArray.getElement(i).readObject(vm.getClassRegistry());
            writer.writeId(objectIds.idFor(o));
        }
        return 0;
    }

    /**
     * A non-array object gives INVALID_ARRAY before its length is read.
     */
    @Override
    public final short writeArrayLength(long objectId, PacketWriter writer) {
        VmObject obj = (VmObject)objectIds.objectFor(objectId);
        if (obj == null) {
            return 20; // INVALID_OBJECT
        }
        
        if (!obj.isArray()) {
            return 508; // INVALID_ARRAY
        }
        
        writer.writeInt(obj.getLength());
        return 0;
    }

    /**
     * Writes a region of an array: element tag, count, then the values. Primitive elements are
     * untagged and reference elements are tagged values, as the JDWP ArrayRegion layout requires.
     */
    @Override
    public final short writeArrayElements(long objectId, int firstIndex,
            int length, PacketWriter writer) {
        VmObject obj = (VmObject)objectIds.objectFor(objectId);
        if (obj == null) {
            return 20; // INVALID_OBJECT
        }
        
        if (!obj.isArray()) {
            return 508; // INVALID_ARRAY
        }

        // firstIndex may equal the length. For example, index 10 of a 10-element array passes when
        // length is 0, and then no elements are written.
        if (firstIndex < 0 || firstIndex > obj.getLength()) {
            return 503; // INVALID_INDEX
        }
        // The last index is computed as a long so large lengths cannot wrap. For example, index 5
        // with length Integer.MAX_VALUE gives 2147483651, which is past the end, so INVALID_LENGTH
        // is returned.
        long lastArrayIndex = (long) firstIndex + length - 1;
        if (length < 0 || lastArrayIndex >= obj.getLength()) {
            return 504; // INVALID_LENGTH
        }
        
        final ValueType componentType = obj.getElementType();
        final byte tag = tagForValueType(componentType);
        writer.writeByte(tag);
        writer.writeInt(length);
        // The element tag written above covers all primitive values, so they are written without
        // per-element tags.
        if (componentType.isPrimitive()) {
            for (int i = firstIndex; i < firstIndex + length; i++) {
                Value v = obj.getElement(i);
                if (componentType == ValueType.Boolean) {
                    writer.writeBoolean(v.getBoolean());
                } else if (componentType == ValueType.Byte) {
                    writer.writeByte(v.getByte());
                } else if (componentType == ValueType.Short) {
                    writer.writeShort(v.getShort());
                } else if (componentType == ValueType.Char) {
                    writer.writeChar(v.getChar());
                } else if (componentType == ValueType.Int) {
                    writer.writeInt(v.getInt());
                } else if (componentType == ValueType.Long) {
                    writer.writeLong(v.getLong());
                } else if (componentType == ValueType.Float) {
                    writer.writeFloat(v.getFloat());
                } else if (componentType == ValueType.Double) {
                    writer.writeDouble(v.getDouble());
                } else {
                    throw new DebuggerException("Unknown primitive type: " + componentType);
                }
            }
        } else {
            for (int i = firstIndex; i < firstIndex + length; i++) {
                Value v = obj.getElement(i);
                writeValue(v, writer);
            }
        }

        return 0;    }

    /**
     * Writes incoming values into an array region after the same index and length checks as
     * writeArrayElements. The incoming width follows the element type, and references arrive as
     * object ids.
     */
    @Override
    public final short setArrayElements(long objectId, int firstIndex,
            int length, PacketReader reader) {
        VmObject obj = (VmObject)objectIds.objectFor(objectId);
        if (obj == null) {
            return 20; // INVALID_OBJECT
        }
        
        if (!obj.isArray()) {
            return 508; // INVALID_ARRAY
        }

        if (firstIndex < 0 || firstIndex > obj.getLength()) {
            return 503; // INVALID_INDEX
        }
        long lastArrayIndex = (long) firstIndex + length - 1;
        if (length < 0 || lastArrayIndex >= obj.getLength()) {
            return 504; // INVALID_LENGTH
        }
        
        // Runtime failures while reading or storing elements are rethrown as DebuggerException, so
        // the elements before the failure stay written.
        try {
            final ValueType componentType = obj.getElementType();
            for (int i = firstIndex; i < firstIndex + length; i++) {
                if (componentType == ValueType.Boolean) {
                    obj.setBooleanElement(i, reader.readBoolean());
                } else if (componentType == ValueType.Byte) {
                    obj.setByteElement(i, reader.readByte());
                } else if (componentType == ValueType.Char) {
                    obj.setCharElement(i, reader.readChar());
                } else if (componentType == ValueType.Short) {
                    obj.setShortElement(i, reader.readShort());
                } else if (componentType == ValueType.Int) {
                    obj.setIntElement(i, reader.readInt());
                } else if (componentType == ValueType.Long) {
                    obj.setLongElement(i, reader.readLong());
                } else if (componentType == ValueType.Float) {
                    obj.setFloatElement(i, reader.readFloat());
                } else if (componentType == ValueType.Double) {
                    obj.setDoubleElement(i, reader.readDouble());
                } else {
                    // Reference elements take an object id; an unknown id stores null.
                    long valueObjectId = reader.readLong();
                    VmObject object = (VmObject)objectIds.objectFor(valueObjectId);
                    if (object == null) {
                        obj.setObjectElement(i, null); 
                    } else {
                        obj.setObjectElement(i, object);
                    }
                }
            }
        } catch (RuntimeException e) {
            throw new DebuggerException("Error while setting array elements", e);
        }
        return 0;
    }

    /**
     * Lists only classes with a nonzero status address, and writes a tag and class id for each.
     */
    @Override
    public final short writeAllClassesWithLoaders(PacketWriter writer) {
        final List<ClassInfo> allClasses = vm.getClassRegistry().getAllClasses();
        List<ClassInfo> initializedClasses = new ArrayList<ClassInfo>();
        for (ClassInfo classInfo : allClasses) {
            if (classInfo.getStatusAddress() != 0) {
                initializedClasses.add(classInfo);
            }
        }
        
        writer.writeInt(initializedClasses.size());
        for (ClassInfo clazz : initializedClasses) {
            
            // the typeTag
            if (clazz.isArray()) {
                writer.writeByte((byte) 3); // ARRAY
            } else if (clazz.isInterface()) {
                writer.writeByte((byte) 2); // INTERFACE
            } else {
                writer.writeByte((byte) 1); // CLASS
            }
            
            // classId
            writer.writeId(classIds.idFor(clazz));
                
        }
        return 0;
    }
    
    /**
     * Event requests and their error codes are handled entirely by the EventRequestProcessor.
     */
    @Override
    public final short setEventRequest(EventRequest request) {
        return eventQueue.setEventRequest(request);
    }
    
    @Override
    public final short clearEventRequest(int option) {
        this.eventQueue.clearRequest(option);
        return 0;
    }

    /**
     * Reads local variables of a frame by slot. Each slot is mapped to a variable name through the
     * method's debug info, and then to the frame's value with that name. Names the frame lacks are
     * sent as zero or null of the declared type.
     */
    @Override
    public final short writeStackValues(long frameId, int[] slots,
            PacketWriter writer) {        
        SoftFrame frame = (SoftFrame) frameIds.objectFor(frameId);
        if (frame == null) {
            return 30; // INVALID_FRAMEID
        }
        
        // The frame id may be stale, so its index is checked against the thread's current frames.
        SoftThread thread = frame.getThread();
        SoftFrame[] threadFrames = thread.getFrames();
        if (!(frame.getIndex() < threadFrames.length)) {
            return 30; // INVALID_FRAMEID
        }
                
        // The frame is read again from the current frame array, so variable values reflect the
        // thread's present state.
        SoftFrame curFrame = threadFrames[frame.getIndex()];
        // Without debug info no slot can be mapped, and an empty value list is returned with
        // success.
        MethodDebugInfo debugInfo = frame.getMethodDebugInfo();
        if (debugInfo == null) {
            writer.writeInt(0);
            return 0;
        }
        VariableTable parameterList = debugInfo.getVariables();
        // Variables are matched by name, so two variables sharing a name in one method resolve to
        // the same frame value.
        Map<String, MemoryValue> variableData = new HashMap<String, MemoryValue>();
        for (String inner : curFrame.getVariableNames()) {
            variableData.put(inner, curFrame.getVariable(inner));
        }
                
        final List<Value> variables = new ArrayList<Value>();
        for (int slot : slots) {
        	// A slot missing from the variable table raises a DebuggerException rather than
        	// returning an error code.
        	LocalVariableInfo parameter = parameterList.getVariable(slot);
            if (parameter == null) {
                throw new DebuggerException("Invalid slot index");
            }
            
            String name = parameter.getName();
            MemoryValue value = variableData.get(name); 
            // A missing value is replaced by a default chosen from the descriptor. For example,
            // "I" gives int 0, "[I" gives a null array, and "Ljava/lang/Object;" gives a null
            // object.
            if (value == null) {
                DebugLog.log("SoftVmInterface", "do_StackFrame_GetValues couldn't find variable with name: %s, using default value", name);
                // default value for the variable's type descriptor
                final String descriptor = parameter.getTypeDescriptor();
                final MemoryAccess access = vm.getMemoryAccess();
                final ConstantValue defaultValue;
                if (descriptor.startsWith("[")) {
                    defaultValue = new ConstantValue(access, 0L, ValueType.Array);
                } else if (descriptor.startsWith("L")) {
                    defaultValue = new ConstantValue(access, 0L, ValueType.Object);
                } else if (descriptor.equals("Z")) {
                    defaultValue = new ConstantValue(access, false);
                } else if (descriptor.equals("B")) {
                    defaultValue = new ConstantValue(access, (byte) 0);
                } else if (descriptor.equals("S")) {
                    defaultValue = new ConstantValue(access, (short) 0);
                } else if (descriptor.equals("C")) {
                    defaultValue = new ConstantValue(access, '\0');
                } else if (descriptor.equals("I")) {
                    defaultValue = new ConstantValue(access, 0);
                } else if (descriptor.equals("J")) {
                    defaultValue = new ConstantValue(access, 0L);
                } else if (descriptor.equals("F")) {
                    defaultValue = new ConstantValue(access, 0.0F);
                } else if (descriptor.equals("D")) {
                    defaultValue = new ConstantValue(access, 0.0);
                } else {
                    throw new DebuggerException("Unknown type descriptor: " + descriptor);
                }
                variables.add(defaultValue);
            } else {
                variables.add(value);
            }
        }        
        
        writer.writeInt(variables.size());
        for (Value value : variables) {
            writeValue(value, writer);
        }
        return 0;
    }

    /**
     * Writes local variables of a frame by slot. Each values[i] must be the boxed type of the
     * variable, and references must be Long object ids. A frame without debug info is treated as
     * success with nothing written.
     */
    @Override
    public final short setStackValues(long frameId, int[] slots, Object[] values) {
        SoftFrame frame = (SoftFrame) frameIds.objectFor(frameId);
        if (frame == null) {
            return 30; // INVALID_FRAMEID
        }
        
        SoftThread thread = frame.getThread();
        SoftFrame[] threadFrames = thread.getFrames();
        if (!(frame.getIndex() < threadFrames.length)) {
            return 30; // INVALID_FRAMEID
        }
                
        SoftFrame curFrame = threadFrames[frame.getIndex()];
        MethodDebugInfo debugInfo = frame.getMethodDebugInfo();
        if (debugInfo == null) {
            return 0;
        }
        VariableTable parameterList = debugInfo.getVariables();
        Map<String, MemoryValue> variableData = new HashMap<String, MemoryValue>();
        for (String inner : curFrame.getVariableNames()) {
            variableData.put(inner, curFrame.getVariable(inner));
        }
                
        final List<MemoryValue> variables = new ArrayList<MemoryValue>();
        for (int slot : slots) {
        	LocalVariableInfo parameter = parameterList.getVariable(slot);
            if (parameter == null) {
                throw new DebuggerException("Invalid slot index");
            }
            
            String name = parameter.getName();
            MemoryValue value = variableData.get(name);
            if (value == null) {
                DebugLog.log("SoftVmInterface", "do_StackFrame_SetValues couldn't find variable with name: %s, using default value", name);
                // A null placeholder keeps variables aligned by index with slots and values, so
                // values[i] still pairs with slot i.
                variables.add(null);
            } else {
                variables.add(value);
            }
        }        
        
        MemoryAccess access = vm.getMemoryAccess();
        // Null entries are skipped, so assignments to variables the frame lacks are silently
        // dropped.
        for (int i = 0; i < variables.size(); i++) {
            MemoryValue value = variables.get(i);
            if (value == null) {
                // variables that couldn't be found are skipped
                continue;
            }
            long addr = value.getAddress();
            // Boolean values are stored as byte 1 for true and 0 for false.
            if (value.getType() == ValueType.Boolean) {
                access.writeByte(addr, (byte)((Boolean)values[i] ? 1 : 0));
            } else if (value.getType() == ValueType.Byte) {
                access.writeByte(addr, (Byte)values[i]);
            } else if (value.getType() == ValueType.Char) {
                access.writeChar(addr, (Character)values[i]);
            } else if (value.getType() == ValueType.Short) {
                access.writeShort(addr, (Short)values[i]);
            } else if (value.getType() == ValueType.Int) {
                access.writeInt(addr, (Integer)values[i]);
            } else if (value.getType() == ValueType.Long) {
                access.writeLong(addr, (Long)values[i]);
            } else if (value.getType() == ValueType.Float) {
                access.writeFloat(addr, (Float)values[i]);
            } else if (value.getType() == ValueType.Double) {
                access.writeDouble(addr, (Double)values[i]);
            } else {
                // Reference values are object ids; an unknown id writes a null pointer.
                long valueId = (Long)values[i];
                VmObject valueObject = (VmObject)objectIds.objectFor(valueId);
                if (valueObject == null) {
                    access.writePointer(addr, 0);
                } else {
                    access.writePointer(addr, valueObject.getAddress());
                }
            }
        }
        return 0;

    }

    /**
     * Writes the frame's "this" variable as a tagged value, or a null object when the frame has
     * none, as in static methods.
     */
    @Override
    public final short writeThisObject(long frameId, PacketWriter writer) {
        SoftFrame frame = (SoftFrame) frameIds.objectFor(frameId);
        if (frame == null) {
            return 30; // INVALID_FRAMEID
        }
        
        SoftThread thread = frame.getThread();
        SoftFrame[] threadFrames = thread.getFrames();
        if (!(frame.getIndex() < threadFrames.length)) {
            return 30; // INVALID_FRAMEID
        }
                
        SoftFrame curFrame = threadFrames[frame.getIndex()];
        MemoryValue thisValue = curFrame.getVariable("this");
        if (thisValue != null) {
            writeValue(thisValue, writer);
        } else {
            // null object reference
            writer.writeByte((byte) 'L');
            writer.writeId(0);
        }
        return 0;
    }

    /**
     * Writes the class that a java.lang.Class object stands for. It uses objectClassMap when the
     * object came from writeClassObject, and otherwise calls getName() in a suspended thread and
     * looks the name up in the registry.
     */
    @Override
    public final short writeReflectedType(long objectId, PacketWriter writer) {
        final VmObject object = (VmObject) objectIds.objectFor(objectId);
        if (object == null) {
            return 20; // INVALID_OBJECT
        }
        
        ClassInfo classInfo = (ClassInfo)objectClassMap.get(object);
        if (classInfo == null) {
            SoftThread useableThread = null;
            for (SoftThread thread : vm.getThreads()) {
                if (thread.getSuspendCount() > 0) {
                    useableThread = thread;
                    break;
                }
            }
            // getName is looked up on the object's own class; as in writeClassObject, a missing
            // method is checked before the thread.
            final MethodInfo getNameMethod = object.getClassInfo().findMethod("getName", "()Ljava/lang/String;");
            if (getNameMethod == null) {
                return 20; // INVALID_OBJECT
            }
            if (useableThread == null) {
                return 13; // THREAD_NOT_SUSPENDED
            }
            
            // Runs getName with no arguments in the first suspended thread; a nonzero object id
            // marks failure.
            InvokeResult invokeResult = useableThread.invoke(object.getAddress(), getNameMethod, timeoutMillis);
            if (invokeResult.getObjectId() != 0) {
                return 20; // INVALID_OBJECT
            } else {
                String name = null;
                VmObject classNameObject = VmObject.read(vm.getClassRegistry(), vm.getMemoryAccess(), ((Pointer)invokeResult.getValue()).getAddress());
                if (classNameObject != null) {
                    name = classNameObject.readString(vm.getClassRegistry(), true);
                    // Dots become slashes to match registry names. For example, "java.lang.String"
                    // becomes "java/lang/String" and "[Ljava.lang.String;" becomes
                    // "[Ljava/lang/String;".
                    name = name.replace('.', '/');
                } else {
                    return 20; // INVALID_OBJECT
                }
                
                classInfo = vm.getClassRegistry().find(name);
                if (classInfo == null) {
                    return 20; // INVALID_OBJECT
                }
            }
        }

        // the typeTag
        if (classInfo.isArray()) {
            writer.writeByte((byte) 3); // ARRAY
        } else if (classInfo.isInterface()) {
            writer.writeByte((byte) 2); // INTERFACE
        } else {
            writer.writeByte((byte) 1); // CLASS
        }

        // classId
        writer.writeId(classIds.idFor(classInfo));
        return 0;
    }    

    @Override
    public final void noOp() {
    }

    /**
     * Wraps non-array class names as L...; signatures, for example "java/util/List" becomes
     * "Ljava/util/List;". Array names and a null class pass through unchanged.
     */
    private static String signatureFor(ClassInfo klass, String baseSignature) {
        // array class names are already signatures
        if (klass != null && !klass.isArray()) {
            return "L" + baseSignature + ";";
        } else {
            return baseSignature;
        }
    }
    
    /**
     * Writes a JDWP tagged value: a one-byte tag followed by the data. References are given ids in
     * the object table, and Unknown types, zero pointers and unreadable objects are written as 'L'
     * with id 0.
     */
    private void writeValue(Value value, PacketWriter writer) {
        if (value.getType() == ValueType.Void) {
            writer.writeByte((byte) 'V');
        } else if (value.getType() == ValueType.Boolean) {
            writer.writeByte((byte) 'Z');
            writer.writeBoolean(value.getBoolean());
        } else if (value.getType() == ValueType.Byte) {
            writer.writeByte((byte) 'B');
            writer.writeByte(value.getByte());
        } else if (value.getType() == ValueType.Short) {
            writer.writeByte((byte) 'S');
            writer.writeShort(value.getShort());
        } else if (value.getType() == ValueType.Char) {
            writer.writeByte((byte) 'C');
            writer.writeChar(value.getChar());
        } else if (value.getType() == ValueType.Int) {
            writer.writeByte((byte) 'I');
            writer.writeInt(value.getInt());
        } else if (value.getType() == ValueType.Long) {
            writer.writeByte((byte) 'J');
            writer.writeLong(value.getLong());
        } else if (value.getType() == ValueType.Float) {
            writer.writeByte((byte) 'F');
            writer.writeFloat(value.getFloat());
        } else if (value.getType() == ValueType.Double) {
            writer.writeByte((byte) 'D');
            writer.writeDouble(value.getDouble());
        } else if (value.getType() == ValueType.Unknown || value.getPointer() == 0) {
            writer.writeByte((byte) 'L');
            writer.writeId(0);
        } else {
            final VmObject result = value.readObject(vm.getClassRegistry());
            if (result == null) {
                writer.writeByte((byte) 'L');
                writer.writeId(0);
            } else {
                ClassInfo info = result.getClassInfo();
                if (info == null) {
                    DebugLog.log("SoftVmInterface", "This should never happen!");
                }
                // Tests run in order, so the first match picks the tag: arrays, then String,
                // Thread, ThreadGroup, ClassLoader and Class, and 'L' for anything else.
                if (info.isArray()) {
                    writer.writeByte((byte) '[');
                } else if (info.isSubclassOf(vm.getClassRegistry(), "java/lang/String")) {
                    writer.writeByte((byte) 's');
                } else if (info.isSubclassOf(vm.getClassRegistry(), "java/lang/Thread")) {
                    writer.writeByte((byte) 't');
                } else if (info.isSubclassOf(vm.getClassRegistry(), "java/lang/ThreadGroup")) {
                    writer.writeByte((byte) 'g');
                } else if (info.isSubclassOf(vm.getClassRegistry(), "java/lang/ClassLoader")) {
                    writer.writeByte((byte) 'l');
                } else if (info.isSubclassOf(vm.getClassRegistry(), "java/lang/Class")) {
                    writer.writeByte((byte) 'c');
                } else {
                    writer.writeByte((byte) 'L');
                }
                // Registering the object here lets later commands resolve the id sent in this
                // reply.
                long id = objectIds.idFor(result);
                writer.writeId(id);
                }
            }
    }
    
    /**
     * Maps an array element type to its JDWP tag; any other type raises a DebuggerException.
     */
    private static byte tagForValueType(ValueType type) {
        if (type == ValueType.Boolean) {
            return (byte) 'Z';
        } else if (type == ValueType.Byte) {
            return (byte) 'B';
        } else if (type == ValueType.Short) {
            return (byte) 'S';
        } else if (type == ValueType.Char) {
            return (byte) 'C';
        } else if (type == ValueType.Int) {
            return (byte) 'I';
        } else if (type == ValueType.Long) {
            return (byte) 'J';
        } else if (type == ValueType.Float) {
            return (byte) 'F';
        } else if (type == ValueType.Double) {
            return (byte) 'D';
        } else if (type == ValueType.Array) {
            return (byte) '[';
        } else if (type == ValueType.Object) {
            return (byte) 'L';
        } else {
            throw new DebuggerException("Can not create tag for ValueType " + type);
        }
    }
    
    /**
     * Turns a JDWP argument tag and boxed value into a ConstantValue. Each primitive tag needs the
     * matching boxed type, or the cast fails. '[' and every other tag are read as a Long object
     * id.
     */
    private Value createValue(byte tag, Object value) {
        
        switch (tag) {
            case 'Z':
                return new ConstantValue(vm.getMemoryAccess(), (Boolean)value);
            case 'B':
                return new ConstantValue(vm.getMemoryAccess(), (Byte)value);
            case 'C':
                return new ConstantValue(vm.getMemoryAccess(), (Character)value);
            case 'S':
                return new ConstantValue(vm.getMemoryAccess(), (Short)value);
            case 'I':
                return new ConstantValue(vm.getMemoryAccess(), (Integer)value);
            case 'J':
                return new ConstantValue(vm.getMemoryAccess(), (Long)value);
            case 'F':
                return new ConstantValue(vm.getMemoryAccess(), (Float)value);
            case 'D':
                return new ConstantValue(vm.getMemoryAccess(), (Double)value);
            // An unknown array id becomes address 0, that is a null array argument.
            case '[':
            {
                long pointer = 0;
                VmObject valueObject = (VmObject)objectIds.objectFor((Long)value);
                pointer = valueObject != null ? valueObject.getAddress() : 0;
                return new ConstantValue(vm.getMemoryAccess(), pointer, ValueType.Array);
            }
            // All remaining tags ('L', 's', 't', 'g', 'l', 'c' and others) are treated as object
            // ids, and an unknown id becomes a null object.
            default:
            {   
                long pointer = 0;
                VmObject valueObject = (VmObject)objectIds.objectFor((Long)value);
                pointer = valueObject != null ? valueObject.getAddress() : 0;
                return new ConstantValue(vm.getMemoryAccess(), pointer, ValueType.Object);
            }
        }
    }

}
