/*
 * Resolves class names to ClassInfo objects for the debugger. Normal classes come from the
 * classesByName map handed in by the caller. They are filled from target memory through
 * ClassInfoLoader the first time find or loadAll touches them, while peek returns them unfilled.
 * Array and primitive classes are never in that map: they are built here on first request, marked
 * builtin and loaded, given an address through a symbol lookup, and cached so later lookups return
 * the same instance. The file also keeps an address-to-name map and a static helper that grows
 * direct ByteBuffers.
 */
package com.zalvolin.debug.server.classinfo;

import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.DebugLog;
import com.zalvolin.debug.server.memory.ExecutableSymbolLookup;
import com.zalvolin.debug.server.memory.MemoryAccess;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry for all class information by name. Builtin (synthetic) classes,
 * such as primitive types and arrays, are synthesized on demand.
 */
public class ClassInfoRegistry {

    /**
     * Label passed to DebugLog for every message this registry logs.
     */
    private static final String TAG = "ClassInfos";
    private MemoryAccess memoryAccess;
    private ExecutableSymbolLookup symbolLookup;
    /**
     * Shared with the caller, not copied; lookup reads it first, and loadAll and getAllClasses
     * iterate it.
     */
    private Map classesByName;
    /**
     * Each primitive is stored under both its descriptor letter and its keyword, so "I" and "int"
     * yield one instance.
     */
    private Map primitiveClasses;
    /**
     * Keyed by the full array descriptor, e.g. "[[Ljava/lang/Object;"; only arrays already
     * requested appear in getAllClasses.
     */
    private Map arrayClasses;
    /**
     * Filled only through putName, with boxed Long keys.
     */
    private Map nameByAddress;
    private List parsedClasses;

    /**
     * Takes classesByName and parsedClasses by reference, so classes the caller adds later become
     * visible to lookups; the builtin caches and the address map start empty.
     */
    ClassInfoRegistry(MemoryAccess memoryAccess, ExecutableSymbolLookup symbolLookup, Map classesByName, List parsedClasses) {
        primitiveClasses = new HashMap();
        arrayClasses = new HashMap();
        nameByAddress = new HashMap();
        this.memoryAccess = memoryAccess;
        this.symbolLookup = symbolLookup;
        this.classesByName = classesByName;
        this.parsedClasses = parsedClasses;
    }

    /**
     * The isLoaded check makes repeated calls cheap, and builtin classes are created already
     * loaded, so they never reach ClassInfoLoader.
     */
    private void ensureLoaded(ClassInfo classInfo) {
        if (!classInfo.isLoaded()) {
            ClassInfoLoader.fillClassInfo(memoryAccess, classInfo);
        }
    }

    /**
     * Returns the class with the given name, loading it if necessary.
     *
     * @param name the name of the class, either as an internal name, a field
     * descriptor or a primitive type name. Examples: java/lang/String,
     * [[Ljava/lang/Object;, I, int, boolean, D, double
     * @return the class or null
     */
    public final ClassInfo find(String name) {
        return lookup(name, true);
    }

    /**
     * Shared body of find and peek. The name is first normalised by stripDescriptor, then tried
     * against classesByName, and only on a miss treated as an array or primitive. The load flag
     * only matters for classes from classesByName.
     */
    private ClassInfo lookup(String name, boolean load) {
        if (name == null) {
            return null;
        }

        ClassInfo classInfo;
        name = stripDescriptor(name);
        // Example: "Ljava/lang/String;" becomes "java/lang/String" and is found here; "[I" keeps
        // its bracket and misses unless the caller registered it.
        if ((classInfo = (ClassInfo) classesByName.get(name)) != null) {
            if (load) {
                ensureLoaded(classInfo);
            }
            return classInfo;
        }

        // Fall thru if it's not a normal class
        try {
            // A leading '[' marks an array descriptor; any other name that missed the map must be
            // a primitive name, or it ends in the exception below.
            if (name.charAt(0) == '[') {
                classInfo = (ClassInfo) arrayClasses.get(name);
                if (classInfo != null) {
                    return classInfo;
                }
                classInfo = new ClassInfo(0);
                classInfo.setName(name);
                classInfo.setBuiltin(true);
                // 0x0011 is the OR of the AccessFlags values 0x0001 and 0x0010.
                classInfo.setModifiers(0x0011); // public final
                classInfo.setLoaded(true);
                classInfo.setKind(2);
                // Every array class reports the same two interfaces, whatever its element type.
                classInfo.setInterfaces(Arrays.asList("java/lang/Cloneable", "java/io/Serializable"));
                // The symbol name is "array_" followed by the descriptor, e.g. "array_[I". If this
                // lookup throws a DebuggerException, the put below is skipped, so the next request
                // tries again.
                classInfo.setAddress(symbolLookup.lookup("array_" + classInfo.getName()));
                arrayClasses.put(name, classInfo);
            } else {
                classInfo = (ClassInfo) primitiveClasses.get(name);
                if (classInfo != null) {
                    return classInfo;
                }
                classInfo = new ClassInfo(0);
                classInfo.setBuiltin(true);
                classInfo.setModifiers(0x0011); // public final
                classInfo.setLoaded(true);
                // Both spellings resolve to the single descriptor letter used as the class name,
                // and the instance is cached under both keys, so find("boolean") followed by
                // find("Z") returns the same object.
                if (name.equals("Z") || name.equals("boolean")) {
                    classInfo.setName("Z");
                    classInfo.setAddress(symbolLookup.lookup("prim_Z"));
                    primitiveClasses.put("Z", classInfo);
                    primitiveClasses.put("boolean", classInfo);
                } else if (name.equals("B") || name.equals("byte")) {
                    classInfo.setName("B");
                    classInfo.setAddress(symbolLookup.lookup("prim_B"));
                    primitiveClasses.put("B", classInfo);
                    primitiveClasses.put("byte", classInfo);
                } else if (name.equals("S") || name.equals("short")) {
                    classInfo.setName("S");
                    classInfo.setAddress(symbolLookup.lookup("prim_S"));
                    primitiveClasses.put("S", classInfo);
                    primitiveClasses.put("short", classInfo);
                } else if (name.equals("C") || name.equals("char")) {
                    classInfo.setName("C");
                    classInfo.setAddress(symbolLookup.lookup("prim_C"));
                    primitiveClasses.put("C", classInfo);
                    primitiveClasses.put("char", classInfo);
                } else if (name.equals("I") || name.equals("int")) {
                    classInfo.setName("I");
                    classInfo.setAddress(symbolLookup.lookup("prim_I"));
                    primitiveClasses.put("I", classInfo);
                    primitiveClasses.put("int", classInfo);
                } else if (name.equals("J") || name.equals("long")) {
                    classInfo.setName("J");
                    classInfo.setAddress(symbolLookup.lookup("prim_J"));
                    primitiveClasses.put("J", classInfo);
                    primitiveClasses.put("long", classInfo);
                } else if (name.equals("F") || name.equals("float")) {
                    classInfo.setName("F");
                    classInfo.setAddress(symbolLookup.lookup("prim_F"));
                    primitiveClasses.put("F", classInfo);
                    primitiveClasses.put("float", classInfo);
                } else if (name.equals("D") || name.equals("double")) {
                    classInfo.setName("D");
                    classInfo.setAddress(symbolLookup.lookup("prim_D"));
                    primitiveClasses.put("D", classInfo);
                    primitiveClasses.put("double", classInfo);
                } else {
                    // Thrown before any put, so the caches stay unchanged. A class name absent
                    // from classesByName, e.g. "java/lang/Missing", also lands here, and through
                    // the catch below it makes lookup return null.
                    throw new DebuggerException("Unknown primitive type: " + name);
                }
            }
            return classInfo;
        } catch (DebuggerException e) {
            // Unknown primitive type or the builtin class couldn't be synthesized.
            DebugLog.log(TAG, "Couldn't find class info for " + name);
            DebugLog.log(TAG, e);
        }
        // Reached only after the catch has logged the message and the exception with its stack, so
        // the exception is never propagated; callers of find and peek must handle null.
        return null;
    }

    /**
     * Returns the class with the given name. If the class hasn't been loaded
     * yet it's not loaded.
     *
     * @param name the name of the class, either as an internal name, a field
     * descriptor or a primitive type name. Examples: java/lang/String,
     * [[Ljava/lang/Object;, I, int, boolean, D, double
     * @return the class or null
     */
    public final ClassInfo peek(String name) {
        // Skips ensureLoaded, so a class from classesByName may come back with its details not yet
        // read; builtin classes are the same instances find returns.
        return lookup(name, false);
    }

    /**
     * Same synthesis as the primitive branch of lookup and writes the same primitiveClasses cache,
     * but an unknown name's DebuggerException reaches the caller instead of being logged.
     */
    private ClassInfo primitiveClass(String name) {
        ClassInfo classInfo = (ClassInfo) primitiveClasses.get(name);
        if (classInfo != null) {
            return classInfo;
        }
        classInfo = new ClassInfo(0);
        classInfo.setBuiltin(true);
        classInfo.setModifiers(0x0011); // public final
        classInfo.setLoaded(true);
        if (name.equals("Z") || name.equals("boolean")) {
            classInfo.setName("Z");
            classInfo.setAddress(symbolLookup.lookup("prim_Z"));
            primitiveClasses.put("Z", classInfo);
            primitiveClasses.put("boolean", classInfo);
        } else if (name.equals("B") || name.equals("byte")) {
            classInfo.setName("B");
            classInfo.setAddress(symbolLookup.lookup("prim_B"));
            primitiveClasses.put("B", classInfo);
            primitiveClasses.put("byte", classInfo);
        } else if (name.equals("S") || name.equals("short")) {
            classInfo.setName("S");
            classInfo.setAddress(symbolLookup.lookup("prim_S"));
            primitiveClasses.put("S", classInfo);
            primitiveClasses.put("short", classInfo);
        } else if (name.equals("C") || name.equals("char")) {
            classInfo.setName("C");
            classInfo.setAddress(symbolLookup.lookup("prim_C"));
            primitiveClasses.put("C", classInfo);
            primitiveClasses.put("char", classInfo);
        } else if (name.equals("I") || name.equals("int")) {
            classInfo.setName("I");
            classInfo.setAddress(symbolLookup.lookup("prim_I"));
            primitiveClasses.put("I", classInfo);
            primitiveClasses.put("int", classInfo);
        } else if (name.equals("J") || name.equals("long")) {
            classInfo.setName("J");
            classInfo.setAddress(symbolLookup.lookup("prim_J"));
            primitiveClasses.put("J", classInfo);
            primitiveClasses.put("long", classInfo);
        } else if (name.equals("F") || name.equals("float")) {
            classInfo.setName("F");
            classInfo.setAddress(symbolLookup.lookup("prim_F"));
            primitiveClasses.put("F", classInfo);
            primitiveClasses.put("float", classInfo);
        } else if (name.equals("D") || name.equals("double")) {
            classInfo.setName("D");
            classInfo.setAddress(symbolLookup.lookup("prim_D"));
            primitiveClasses.put("D", classInfo);
            primitiveClasses.put("double", classInfo);
        } else {
            throw new DebuggerException("Unknown primitive type: " + name);
        }
        return classInfo;
    }

    /**
     * Same synthesis and cache as the array branch of lookup; if the symbol lookup throws, the
     * exception propagates and nothing is cached.
     */
    private ClassInfo arrayClass(String name) {
        ClassInfo classInfo = (ClassInfo) arrayClasses.get(name);
        if (classInfo != null) {
            return classInfo;
        }
        classInfo = new ClassInfo(0);
        classInfo.setName(name);
        classInfo.setBuiltin(true);
        classInfo.setModifiers(0x0011); // public final
        classInfo.setLoaded(true);
        classInfo.setKind(2);
        classInfo.setInterfaces(Arrays.asList("java/lang/Cloneable", "java/io/Serializable"));
        classInfo.setAddress(symbolLookup.lookup("array_" + classInfo.getName()));
        arrayClasses.put(name, classInfo);
        return classInfo;
    }

    /**
     * Only a name that both starts with L and ends with ; is unwrapped, so internal names,
     * primitive letters and array descriptors pass through unchanged.
     */
    private static String stripDescriptor(String name) {
        // Strip out the L and ; from the name, if present
        if (name.startsWith("L") && name.endsWith(";")) {
            name = name.substring(1, name.length() - 1);
        }
        return name;
    }

    /**
     * Loads all classes synchronously.
     */
    public final void loadAll() {
        // Covers only classes in classesByName; array and primitive classes are already marked
        // loaded.
        for (ClassInfo classInfo : (Collection<ClassInfo>) classesByName.values()) {
            ensureLoaded(classInfo);
        }
    }

    /**
     * Builds a fresh list on each call: all classes from classesByName followed by the array
     * classes created so far; primitive classes are not included.
     */
    public final List getAllClasses() {
        List allClasses = new ArrayList();
        allClasses.addAll(classesByName.values());
        allClasses.addAll(arrayClasses.values());
        return allClasses;
    }

    private List getParsedClasses() {
        return parsedClasses;
    }

    /**
     * The long address is autoboxed to a Long key, matching the keys putName stores; an address
     * never put yields null.
     */
    public final String getNameAt(long address) {
        return (String) nameByAddress.get(address);
    }

    /**
     * A later put for the same address replaces the earlier name.
     */
    public final void putName(long address, String name) {
        nameByAddress.put(address, name);
    }

    /**
     * Leaves every field null, including the caches that the other constructor creates.
     */
    public ClassInfoRegistry() {}

    /*
     * Makes sure the buffer has the requested free capacity by expanding it if needed.
     * The possibly newly allocated buffer will have the given order and
     * direct allocation.
     */
    public static ByteBuffer ensureCapacity(ByteBuffer bb, int need, int minCap,
            boolean resize, ByteOrder order) {
        // An existing buffer needs its position plus need; with no buffer only need counts, e.g.
        // position 4000 and need 200 give 4200.
        int freeCap = bb == null ? need : bb.position() + need;
        if (bb == null || bb.capacity() < freeCap) {
            // Growth starts at 4096 for a new buffer, or at double the old capacity, and keeps
            // doubling until the requirement is covered: capacity 4096 with a requirement of 4200
            // becomes 8192, while a fresh buffer with need 100 stays at 4096.
            int newCap = bb == null ? 4096 : bb.capacity() << 1;
            while (newCap < freeCap) {
                newCap <<= 1;
            }
            ByteBuffer newBb = ByteBuffer.allocateDirect(newCap);
            newBb.order(order);
            if (bb != null) {
                // flip limits the old buffer to the bytes written so far and rewinds it. put then
                // copies exactly that data and leaves the new buffer positioned right after it,
                // ready for more writes.
                bb.flip();
                newBb.put(bb);
            }
            bb = newBb;
        }
        // Returns the same object when it already had room, so callers must keep the returned
        // buffer rather than the one passed in.
        return bb;
    }

}
