/*
 * Reads class metadata that a RoboVM-compiled executable keeps in the memory of a debugged process
 * and turns it into ClassInfo objects for the debugger. parse locates two hash tables through
 * executable symbols, walks each table's entry pointers and decodes a fixed-size header per class,
 * giving a cheap ClassInfoRegistry. fillClassInfo is then called separately for one class: it
 * continues reading after that header with a sequential MemoryStream, decoding interfaces, fields,
 * methods and annotation names in exactly the order they are laid out. Pointer width and alignment
 * follow memoryAccess.getArch() throughout.
 */
package com.zalvolin.debug.server.classinfo;

import com.zalvolin.debug.compiler.CompilerConfig;
import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.DebugLog;
import com.zalvolin.debug.server.memory.ExecutableSymbolLookup;
import com.zalvolin.debug.server.memory.MemoryAccess;
import com.zalvolin.debug.server.memory.MemoryStream;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robovm.compiler.config.Arch;

public final class ClassInfoLoader {
    private static final String TAG = "ClassInfoParser";

    /**
     * Boot classes are added before ordinary ones, so if both tables hold the same name the map
     * keeps the ordinary class while allClasses keeps both; a class whose name could not be read
     * is stored under a null key.
     */
    public final ClassInfoRegistry parse(MemoryAccess memoryAccess,
            ExecutableSymbolLookup symbolLookup) {
        List<ClassInfo> bootClasses, classes;

        DebugLog.log(TAG, "Reading boot classes info");
        long startTimeCI = System.nanoTime();
        // The symbol's address holds a pointer to the table, not the table itself, which
        // readClassList dereferences first.
        bootClasses = readClassList(memoryAccess, symbolLookup, "_bcBootClassesHash");
        DebugLog.log(TAG, "Took " + ((System.nanoTime() - startTimeCI) / 1.0E9));

        DebugLog.log(TAG, "Reading classes info");
        startTimeCI = System.nanoTime();
        classes = readClassList(memoryAccess, symbolLookup, "_bcClassesHash");
        DebugLog.log(TAG, "Took " + ((System.nanoTime() - startTimeCI) / 1.0E9));

        List<ClassInfo> allClasses = new ArrayList<ClassInfo>();
        Map<String, ClassInfo> classesByName = new HashMap<String, ClassInfo>();
        for (ClassInfo boot : bootClasses) {
            boot.setBootClass(true);
            classesByName.put(boot.getName(), boot);
            allClasses.add(boot);
        }
        for (ClassInfo cls : classes) {
            classesByName.put(cls.getName(), cls);
            allClasses.add(cls);
        }
        return new ClassInfoRegistry(memoryAccess, symbolLookup, classesByName, allClasses);
    }

    private List<ClassInfo> readClassList(MemoryAccess memoryAccess,
            ExecutableSymbolLookup symbolLookup, String symbol) {
        // Resolves the symbol, then reads the pointer stored there to reach the hash header; the
        // entry count is the header's first int.
        long hash = memoryAccess.readPointer(symbolLookup.lookup(symbol));
        long classOffset = entriesStart(memoryAccess, hash);
        int n = readCount(memoryAccess, hash);
        List<ClassInfo> result = new ArrayList<ClassInfo>();
        long ptr = classOffset;
        for (int i = 0; i < n; ++i) {
            long entry = memoryAccess.readPointer(ptr);
            final ClassInfo ci = readClassInfo(memoryAccess, entry);
            // Entries with flag bit 0x100 are logged and left out, so the returned list can be
            // shorter than the count read from the header.
            if ((ci.getFlags() & 0x100) == 0) {
                result.add(ci);
            } else {
                DebugLog.log(TAG, "Skipping info for class %s", ci.getName());
            }
            // Entries are consecutive pointers, so the cursor advances by the target's pointer
            // width, not the host's.
            ptr += (memoryAccess.getArch().is32Bit()) ? 4 : 8;
        }
        return result;
    }

    // Address of the entry pointers following the hash header, aligned to the pointer size
    private static long entriesStart(MemoryAccess memoryAccess, long offset) {
        // Skips the count, an int m read at offset + 4, 4m bytes and 4 more; for example offset
        // 0x1000 with m = 2 gives 0x1014, which stays as is on 32-bit and rounds up to 0x1018 on
        // 64-bit.
        offset = offset + 4 + 4 + 4 * memoryAccess.readInt(offset + 4) + 4;
        if (memoryAccess.getArch().is32Bit()) {
            return (offset + 4 - 1) & ~(4 - 1);
        } else {
            return (offset + 8 - 1) & ~(8 - 1);
        }
    }

    private static int readCount(MemoryAccess memoryAccess, long ptr) {
        return memoryAccess.readInt(ptr);
    }

    /**
     * Consumes 4 bytes on 32-bit targets and 8 on 64-bit ones, keeping the buffer position in step
     * with the target layout.
     */
    private static long readPointer(ByteBuffer data, boolean is32Bit) {
        return is32Bit ? data.getInt() & 0xFFFFFFFFL : data.getLong();
    }

    /**
     * Fills only the header fields and leaves the class unloaded; the reads below consume 44 bytes
     * on 32-bit and 72 on 64-bit, so the header size from ClassInfo must cover at least that.
     */
    private static ClassInfo readClassInfo(MemoryAccess memoryAccess, long base) {
        final boolean is32Bit = memoryAccess.getArch().is32Bit();
        ClassInfo ci = new ClassInfo(base);
        ByteBuffer reader = memoryAccess.readBuffer(base, ClassInfo.getHeaderSize(memoryAccess.getArch()));
        // No clazz is known when only the header is read; fillClassInfo also resets it to 0.
        ci.setClazz(0L);
        // The first pointer is not used
        readPointer(reader, is32Bit);
        ci.setFlags(reader.getInt());
        // Padding on 64-bit targets
        if (!is32Bit) {
            reader.getInt();
        }
        long namePtr;
        if ((namePtr = readPointer(reader, is32Bit)) != 0L) {
            // A null name pointer leaves the name unset rather than reading memory at address 0.
            ci.setName(readString(memoryAccess, namePtr));
        }
        ci.setInitializer(readPointer(reader, is32Bit));
        ci.setTypeInfo(readPointer(reader, is32Bit));
        ci.setVitable(readPointer(reader, is32Bit));
        ci.setItables(readPointer(reader, is32Bit));
        ci.setClassDataSize(reader.getInt());
        ci.setInstanceDataSize(reader.getInt());
        ci.setInstanceDataOffset(reader.getInt());
        ci.setClassRefCount(reader.getChar());
        ci.setInstanceRefCount(reader.getChar());
        return ci;
    }

    /**
     * Must be given a ClassInfo whose flags were already set by readClassInfo, since both the
     * modifier mask and the presence of optional pointers depend on them; it marks the class
     * loaded when done.
     */
    public static void fillClassInfo(MemoryAccess memoryAccess, ClassInfo ci) {
        Arch arch = memoryAccess.getArch();
        int flags = ci.getFlags();
        // Each class flag bit is copied to a separate modifier bit; flags 0x3, for example, yield
        // modif 0x1 | 0x10 = 0x11.
        int modif = 0;
        if ((flags & 0x1) != 0) {
            modif = 0x1;
        }
        if ((flags & 0x2) != 0) {
            modif |= 0x10;
        }
        if ((flags & 0x4) != 0) {
            modif |= 0x200;
        }
        if ((flags & 0x8) != 0) {
            modif |= 0x400;
        }
        if ((flags & 0x10) != 0) {
            modif |= 0x1000;
        }
        if ((flags & 0x20) != 0) {
            modif |= 0x2000;
        }
        if ((flags & 0x40) != 0) {
            modif |= 0x4000;
        }
        if ((flags & 0x400) != 0) {
            modif |= 0x100000;
        }
        MemoryStream memoryStream = new MemoryStream(memoryAccess, ci.getBaseAddr());
        ci.setClazz(0L);
        // The body starts right after the fixed header read by readClassInfo, so both must agree
        // on the header size.
        memoryStream.skip(ClassInfo.getHeaderSize(arch));
        char interfaceCount = memoryStream.readChar();
        char fieldCount = memoryStream.readChar();
        char methodCount = memoryStream.readChar();
        long pointer;
        String superclassName = null;
        // The superclass name pointer is stored only when the derived modifiers are not an
        // interface's; reading it for an interface would shift every later field.
        if (!CompilerConfig.isInterface(modif)) {
            pointer = memoryStream.readPointer();
            if (pointer != 0) {
                superclassName = readString(memoryAccess, pointer);
            }
        }
        // The variable is reused for the optional outer-class pointer, present only when flag bit
        // 0x80 is set and left 0 otherwise.
        pointer = 0;
        if ((ci.getFlags() & 0x80) != 0) {
            pointer = memoryStream.readPointer();
        }
        ci.setModifiers(modif);
        ci.setInterfaceCount(interfaceCount);
        ci.setFieldCount(fieldCount);
        ci.setMethodCount(methodCount);
        ci.setSuperclassName(superclassName);
        ci.setOuterClass(pointer); // outerClass
        List<String> interfaces = new ArrayList<String>();
        // Interface names are an array of string pointers directly after the optional pointers,
        // one per interfaceCount.
        for (int i = 0; i < interfaceCount; ++i) {
            interfaces.add(readString(memoryAccess, memoryStream.readPointer()));
        }
        ci.setInterfaces(interfaces);

        // Fields
        List<FieldInfo> fields = new ArrayList<FieldInfo>();
        // Fields and then methods are variable-length records read back to back, so each reader
        // must consume exactly its record before the next begins.
        for (int i = 0; i < fieldCount; ++i) {
            fields.add(readField(memoryAccess, memoryStream, ci));
        }
        ci.setFields(fields);

        // Methods
        List<MethodInfo> methods = new ArrayList<MethodInfo>();
        for (int i = 0; i < methodCount; ++i) {
            methods.add(readMethod(memoryAccess, memoryStream, ci));
        }
        ci.setMethods(methods);

        // Reading stops here; nothing after the method records is consumed.
        memoryStream.close();

        ci.setLoaded(true);
    }

    /**
     * Field record layout: a short flag word, a name pointer, an optional descriptor pointer, an
     * int offset and an optional annotations pointer.
     */
    private static FieldInfo readField(MemoryAccess memoryAccess,
            MemoryStream memoryStream, final ClassInfo ci) {
        FieldInfo fi = new FieldInfo();
        fi.setOwner(ci);
        short fd = memoryStream.readShort();
        String name = readString(memoryAccess, memoryStream.readPointer());
        int modif = 0;
        // The two low bits select at most one of three access modifiers; a value of 0 sets none.
        if ((fd & 0x3) == 1) {
            modif = 0x1;
        }
        if ((fd & 0x3) == 2) {
            modif |= 0x2;
        }
        if ((fd & 0x3) == 3) {
            modif |= 0x4;
        }
        if ((fd & 0x4) != 0) {
            modif |= 0x8;
        }
        if ((fd & 0x8) != 0) {
            modif |= 0x10;
        }
        if ((fd & 0x10) != 0) {
            modif |= 0x40;
        }
        if ((fd & 0x20) != 0) {
            modif |= 0x80;
        }
        if ((fd & 0x40) != 0) {
            modif |= 0x1000;
        }
        if ((fd & 0x80) != 0) {
            modif |= 0x4000;
        }
        String desc = null;
        // fd is a short, so the shift sign-extends; masking with 0xF recovers the 4-bit code, and
        // a nonzero code means no descriptor pointer follows. For fd = 0x5009 the modifiers become
        // 0x11 and the code 5 gives "I".
        if ((fd >> 12) != 0) {
            // Primitive type encoded in the upper bits
            switch ((fd >> 12) & 0xF) {
            case 1:
                desc = "B";
                break;
            case 2:
                desc = "C";
                break;
            case 3:
                desc = "D";
                break;
            case 4:
                desc = "F";
                break;
            case 5:
                desc = "I";
                break;
            case 6:
                desc = "J";
                break;
            case 7:
                desc = "S";
                break;
            case 8:
                desc = "Z";
                break;
            // A nonzero code outside 1 to 8 leaves the descriptor null without reading a pointer.
            default:
                break;
            }
        } else {
            desc = readString(memoryAccess, memoryStream.readPointer());
        }
        int offset = memoryStream.readInt();
        long annotations = 0;
        // The annotations address is only recorded here, unlike methods, whose annotations are
        // parsed at once.
        if ((fd & 0x100) != 0) {
            annotations = memoryStream.readPointer();
        }
        fi.setFlags(fd);
        fi.setAccess(modif);
        fi.setName(name);
        fi.setDescriptor(desc);
        fi.setAttributesAddr(annotations);
        fi.setOffset(offset);
        return fi;
    }

    /**
     * Method record layout: a char flag word, a short vtable index, a name pointer, then
     * descriptor, annotation, implementation and extra pointers, each present or absent according
     * to md.
     */
    private static MethodInfo readMethod(MemoryAccess memoryAccess,
            MemoryStream memoryStream, final ClassInfo ci) {
        MethodInfo mi = new MethodInfo();
        mi.setOwner(ci);
        // Read as a char so the 16-bit flag word is unsigned and bit tests need no masking.
        char md = memoryStream.readChar();
        short vtableIndex = memoryStream.readShort();
        String name = readString(memoryAccess, memoryStream.readPointer());
        int modif = 0;
        if ((md & 0x3) == 1) {
            modif = 0x1;
        }
        if ((md & 0x3) == 2) {
            modif |= 0x2;
        }
        if ((md & 0x3) == 3) {
            modif |= 0x4;
        }
        if ((md & 0x4) != 0) {
            modif |= 0x8;
        }
        if ((md & 0x8) != 0) {
            modif |= 0x10;
        }
        if ((md & 0x10) != 0) {
            modif |= 0x20;
        }
        if ((md & 0x20) != 0) {
            modif |= 0x40;
        }
        if ((md & 0x40) != 0) {
            modif |= 0x80;
        }
        if ((md & 0x80) != 0) {
            modif |= 0x100;
        }
        if ((md & 0x100) != 0) {
            modif |= 0x400;
        }
        if ((md & 0x200) != 0) {
            modif |= 0x800;
        }
        if ((md & 0x400) != 0) {
            modif |= 0x1000;
        }
        String desc = null;
        // With bit 0x4000 the descriptor is a single byte code, always for a method with no
        // parameters; otherwise it is a string pointer.
        if ((md & 0x4000) != 0) {
            // No-argument method whose return type is encoded as a byte
            switch (memoryStream.readByte()) {
            case 1:
                desc = "()B";
                break;
            case 2:
                desc = "()C";
                break;
            case 3:
                desc = "()D";
                break;
            case 4:
                desc = "()F";
                break;
            case 5:
                desc = "()I";
                break;
            case 6:
                desc = "()J";
                break;
            case 7:
                desc = "()S";
                break;
            case 8:
                desc = "()Z";
                break;
            case 9:
                desc = "()V";
                break;
            default:
                break;
            }
        } else {
            desc = readString(memoryAccess, memoryStream.readPointer());
        }
        long annotations = 0;
        // When present, the annotation block is parsed immediately so the method carries its
        // annotation names.
        if ((md & 0x800) != 0) {
            annotations = memoryStream.readPointer();
            mi.setAnnotations(readAnnotations(memoryAccess, annotations));
        }
        long linetable = 0, impl = 0, synchronizedImpl = 0, targetFnPtr = 0, callbackImpl = 0;
        int size = 0;
        // Implementation fields exist only when the mapped 0x400 modifier is clear, which comes
        // from md bit 0x100; for md 0x11 this reads impl, size and synchronizedImpl, plus a line
        // table unless isNative is true.
        if ((modif & 0x400) == 0) {
            impl = memoryStream.readPointer();
            size = memoryStream.readInt();
            if ((modif & 0x20) != 0) {
                synchronizedImpl = memoryStream.readPointer();
            }
            if (!CompilerConfig.isNative(modif)) {
                linetable = memoryStream.readPointer();
            }
        }
        // These two pointers are independent of the modifiers and are read last, in this order.
        if ((md & 0x1000) != 0) {
            targetFnPtr = memoryStream.readPointer();
        }
        if ((md & 0x2000) != 0) {
            callbackImpl = memoryStream.readPointer();
        }
        mi.setFlags(md);
        mi.setVtableIndex(vtableIndex);
        mi.setAccess(modif);
        mi.setName(name);
        mi.setDescriptor(desc);
        mi.setAttributesAddr(annotations);
        mi.setSize(size);
        mi.setImplAddr(impl);
        mi.setSynchronizedImplAddr(synchronizedImpl);
        mi.setLinetable(linetable);
        mi.setTargetFnPtrAddr(targetFnPtr);
        mi.setCallbackImplAddr(callbackImpl);
        return mi;
    }

    /**
     * Walks a block of tagged entries and returns only the annotation names found under tag 6;
     * every other tag is skipped by size, and a 0 pointer gives an empty list without touching
     * memory.
     */
    private static List<AnnotationInfo> readAnnotations(MemoryAccess memoryAccess,
            long ptr) {
        List<AnnotationInfo> annotationList = new ArrayList<AnnotationInfo>();
        if (ptr == 0) {
            return annotationList;
        }
        MemoryStream memoryStream = new MemoryStream(memoryAccess, ptr);
        int count = memoryStream.readInt();
        // Skip sizes are in target pointer units; on 64-bit, tag 3 skips 3 * 8 + 4 = 28 bytes.
        int size = memoryAccess.getArch().is32Bit() ? 4 : 8;
        while (count > 0) {
            byte tag = memoryStream.readByte();
            switch (tag) {
            case 1:
            case 2:
                memoryStream.skip(size);
                break;
            case 3:
                memoryStream.skip(3 * size + 4);
                break;
            case 4:
                memoryStream.skip(3 * size);
                break;
            case 5:
                memoryStream.skip(memoryStream.readInt() * size);
                break;
            case 6: {
                int c = memoryStream.readInt();
                while (c > 0) {
                    annotationList.add(new AnnotationInfo(readAnnotation(memoryAccess, memoryStream)));
                    --c;
                }
                break;
            }
            // Nested annotation groups are parsed only to move past them; their names are
            // discarded.
            case 7: {
                int c = memoryStream.readInt();
                for (int i = 0; i < c; ++i) {
                    int c2 = memoryStream.readInt();
                    for (int j = 0; j < c2; ++j) {
                        readAnnotation(memoryAccess, memoryStream);
                    }
                }
                break;
            }
            case 8:
                skipElementValue(memoryAccess, memoryStream);
                break;
            // An unlisted tag consumes only its tag byte before the next entry is read.
            default:
                break;
            }
            --count;
        }
        memoryStream.close();
        return annotationList;
    }

    /**
     * Advances the stream past one tagged element value by reading and discarding its payload; the
     * payload size depends on the tag, and tags not listed consume only the tag byte.
     */
    private static void skipElementValue(MemoryAccess memoryAccess, MemoryStream memoryStream) {
        byte anno = memoryStream.readByte();
        switch (anno) {
        case 0x42:
        case 0x43:
        case 0x49:
        case 0x53:
        case 0x5a:
            memoryStream.readInt();
            break;
        case 0x65:
            memoryStream.readPointer();
            memoryStream.readPointer();
            break;
        case 0x63:
            memoryStream.readPointer();
            break;
        case 0x40:
            readAnnotation(memoryAccess, memoryStream);
            break;
        // An array value holds a char count followed by that many element values, each skipped
        // recursively.
        case 0x5B: {
            int n = memoryStream.readChar();
            while (n > 0) {
                skipElementValue(memoryAccess, memoryStream);
                --n;
            }
            break;
        }
        case 0x73:
            memoryStream.readPointer();
            break;
        case 0x46:
            memoryStream.readFloat();
            break;
        case 0x4a:
            memoryStream.readLong();
            break;
        case 0x44:
            memoryStream.readDouble();
            break;
        }
    }

    /**
     * Reads an annotation's type name and walks past its element/value pairs, each a name pointer
     * plus an element value, leaving the stream at the next record.
     */
    private static String readAnnotation(MemoryAccess memoryAccess,
            MemoryStream memoryStream) {
        String name = readString(memoryAccess, memoryStream.readPointer());
        // Skip the element/value pairs
        int count = memoryStream.readInt();
        while (count > 0) {
            memoryStream.readPointer();
            skipElementValue(memoryAccess, memoryStream);
            --count;
        }
        return name;
    }

    /**
     * Returns null when the read fails, so callers can store null names or descriptors instead of
     * aborting the whole class.
     */
    private static String readString(MemoryAccess memoryAccess, long ptr) {
        try {
            String str = memoryAccess.readString(ptr);
            if (str != null) {
                for (int i = 0; i < str.length(); ++i) {
                    int ch = str.charAt(i);
                    // Non-ASCII-looking strings are only logged; the string is still returned
                    // unchanged.
                    if (ch > 0x80) {
                        DebugLog.log(TAG, "Strange string: %s", str);
                        break;
                    }
                }
            }
            return str;
        } catch (DebuggerException e) {
            DebugLog.log(TAG, "Couldn't read string: %s", e.getMessage());
        }
        return null;
    }

}
