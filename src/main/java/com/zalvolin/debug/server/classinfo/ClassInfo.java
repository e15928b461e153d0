/*
 * Models one class of the target program for the debugger: where its runtime structures sit, its
 * sizes and counts, names, interfaces, fields and methods, all filled in through setters after
 * construction. The instance keeps two addresses: address, which relocate shifts together with
 * every field and method, and baseAddr, which stays at the constructor value. The class object
 * pointer is shared state written by setLoadAddress and setClazz and filled lazily by
 * getClassObjectAddress, which getStatus and resolveClassDataAddress build on. isSubclassOf
 * answers type tests by resolving superclass and interface names through a ClassInfoRegistry.
 */
package com.zalvolin.debug.server.classinfo;

import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.memory.MemoryAccess;
import com.zalvolin.debug.server.thread.MemoryValue;
import com.zalvolin.debug.server.thread.ValueType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robovm.compiler.config.Arch;

public final class ClassInfo {
    
    // 44 bytes on 32-bit targets, 72 bytes otherwise
    public static int getHeaderSize(Arch arch) {
        return arch.is32Bit() ? 44 : 72;
    }
    
    /**
     * Current, possibly relocated address of the class info in the target; getClassObjectAddress
     * reads the class object pointer from here.
     */
    private long address;
    private boolean registered;
    /**
     * Shared by setLoadAddress, setClazz, getClassObjectAddress, getClassObject and
     * getStatusAddress; 0 means the class object is not known, and getStatus reports 0 in that
     * case unless the class is an array.
     */
    private long classObject;
    private int flags;
    /**
     * Internal, descriptor-style name; isArray, getComponentType, getSignature and isAssignable
     * read its characters, so it must be set before any of them is called.
     */
    private String name;
    private long typeInfoAddress;
    private long vtableAddress;
    private long itableAddress;
    private long attributesAddress;
    private int classDataSize;
    private int instanceDataSize;
    private int instanceDataOffset;
    private int classRefCount;
    private int instanceRefCount;
    private int accessFlags;
    private int interfaceCount;
    private int fieldCount;
    private int methodCount;
    private String superclassName;
    private long initializerAddress;
    /**
     * The three lists start empty in the constructor; their setters store the caller's list
     * reference and the getters hand it back, so changes a caller makes to that list show up here.
     */
    private List<String> classInterfaces;
    private List<FieldInfo> fields;
    private List<MethodInfo> methods;
    private boolean loaded;
    /**
     * Starts as Collections.emptyList(), which rejects add, so replace it through setExtraEntries
     * rather than adding to it.
     */
    private List extraEntries;
    
    // Registry and loader state: the unrelocated address in the executable, boot/builtin class, kind (2 = array)
    private final long baseAddr;
    /**
     * baseAddr and these loader fields, like flags, classObject and extraEntries, take no part in
     * equals or hashCode.
     */
    private boolean bootClass;
    private boolean builtin;
    private int kind;
    private long outerClass;

    /**
     * Lists start empty so findMethod, relocate and isAssignable can iterate before the loader
     * fills them; address and baseAddr start equal.
     */
    public ClassInfo(long address) {
        this.classInterfaces = new ArrayList<String>();
        this.fields = new ArrayList<FieldInfo>();
        this.methods = new ArrayList<MethodInfo>();
        this.extraEntries = Collections.emptyList();
        this.address = address;
        this.baseAddr = address;
    }

    public final long getBaseAddr() {
        return this.baseAddr;
    }

    /**
     * Overwrites address outright; unlike relocate it leaves the field and method addresses where
     * they are.
     */
    public final void setAddress(long address) {
        this.address = address;
    }

    public final void setBootClass(boolean bootClass) {
        this.bootClass = bootClass;
    }

    public final void setBuiltin(boolean builtin) {
        this.builtin = builtin;
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    public final void setOuterClass(long outerClass) {
        this.outerClass = outerClass;
    }

    /**
     * Returns the same name as getName.
     */
    public final String getInternalName() {
        return this.name;
    }

    // The class object reported when the class is loaded/initialised; 0 while it is not
    public final void setLoadAddress(long classObject) {
        this.classObject = classObject;
    }

    /**
     * Same value as getClassObject; both read the shared class object field.
     */
    public final long getStatusAddress() {
        return this.classObject;
    }
    
    public final long getAddress() {
        return this.address;
    }
    
    public final boolean isRegistered() {
        return this.registered;
    }
    
    public final void setRegistered(boolean registered) {
        this.registered = registered;
    }
    
    /**
     * Writes the same field as setLoadAddress.
     */
    public final void setClazz(long classObject) {
        this.classObject = classObject;
    }
    
    public final long getClassObject() {
        return this.classObject;
    }
    
    public final void setFlags(int flags) {
        this.flags = flags;
    }
    
    public final void setTypeInfo(long typeInfoAddress) {
        this.typeInfoAddress = typeInfoAddress;
    }
    
    public final void setVitable(long vtableAddress) {
        this.vtableAddress = vtableAddress;
    }
    
    public final void setItables(long itableAddress) {
        this.itableAddress = itableAddress;
    }
    
    public final void setAttributesAddress(long attributesAddress) {
        this.attributesAddress = attributesAddress;
    }
    
    public final void setClassDataSize(int classDataSize) {
        this.classDataSize = classDataSize;
    }
    
    public final void setInstanceDataSize(int instanceDataSize) {
        this.instanceDataSize = instanceDataSize;
    }
    
    public final void setInstanceDataOffset(int instanceDataOffset) {
        this.instanceDataOffset = instanceDataOffset;
    }
    
    public final void setClassRefCount(int classRefCount) {
        this.classRefCount = classRefCount;
    }
    
    public final void setInstanceRefCount(int instanceRefCount) {
        this.instanceRefCount = instanceRefCount;
    }
    
    /**
     * Stores raw access flags; getModifiers later keeps only some of their bits.
     */
    public final void setModifiers(int accessFlags) {
        this.accessFlags = accessFlags;
    }
    
    public final void setInterfaceCount(int interfaceCount) {
        this.interfaceCount = interfaceCount;
    }
    
    public final void setFieldCount(int fieldCount) {
        this.fieldCount = fieldCount;
    }
    
    public final void setMethodCount(int methodCount) {
        this.methodCount = methodCount;
    }
    
    public final void setInitializer(long initializerAddress) {
        this.initializerAddress = initializerAddress;
    }
    
    // Looks up the class object lazily; it stays 0 while it cannot be read from the target.
    public final long getClassObjectAddress(ClassInfoRegistry registry, MemoryAccess memory) {
        // A nonzero cached value is returned without touching memory, so once found the class
        // object is not read again.
        if (this.classObject != 0) return this.classObject;
        try {
            long pointer;
            // A null pointer means the class object is not set up yet; 0 is returned and the next
            // call tries again.
            if ((pointer = memory.readPointer(this.address)) == 0L) return this.classObject;
            // The pointer is only accepted if it decodes as an object through the registry;
            // otherwise the cache stays 0.
            if (new MemoryValue(memory, pointer, ValueType.Object).readObject(registry) == null) {
                this.classObject = 0L;
                return this.classObject;
            }
            this.classObject = pointer;
            return this.classObject;
        }
        catch (DebuggerException e) {
            // A failed memory read gives 0 instead of an exception, so callers see the class as
            // not loaded yet.
            this.classObject = 0L;
            return this.classObject;
        }
    }
    
    // Address just past the object header of the class object.
    public final long resolveClassDataAddress(ClassInfoRegistry registry, MemoryAccess memory) {
        // Example: a class object at 0x2000 gives 0x2020 on a 32-bit target and 0x2040 otherwise;
        // while the class object is 0, the result is just 32 or 64.
        if (memory.getArch().is32Bit()) return this.getClassObjectAddress(registry, memory) + 32L;
        return this.getClassObjectAddress(registry, memory) + 64L;
    }
    
    public final int getFlags() {
        return this.flags;
    }
    
    private long getTypeInfoAddress() {
        return this.typeInfoAddress;
    }
    
    private long getVtableAddress() {
        return this.vtableAddress;
    }
    
    private long getItableAddress() {
        return this.itableAddress;
    }
    
    private long getAttributesAddress() {
        return this.attributesAddress;
    }
    
    private int getClassDataSize() {
        return this.classDataSize;
    }
    
    private int getInstanceDataSize() {
        return this.instanceDataSize;
    }
    
    private int getInstanceDataOffset() {
        return this.instanceDataOffset;
    }
    
    private int getClassRefCount() {
        return this.classRefCount;
    }
    
    private int getInstanceRefCount() {
        return this.instanceRefCount;
    }
    
    private int getAccessFlags() {
        return this.accessFlags;
    }
    
    private int getInterfaceCount() {
        return this.interfaceCount;
    }
    
    private int getFieldCount() {
        return this.fieldCount;
    }
    
    private int getMethodCount() {
        return this.methodCount;
    }
    
    private long getInitializerAddress() {
        return this.initializerAddress;
    }
    
    public final String getName() {
        return this.name;
    }
    
    public final void setName(String name) {
        this.name = name;
    }
    
    public final String getSuperclassName() {
        return this.superclassName;
    }
    
    public final void setSuperclassName(String superclassName) {
        this.superclassName = superclassName;
    }
    
    public final void setInterfaces(List<String> classInterfaces) {
        this.classInterfaces = classInterfaces;
    }
    
    public final List<String> getInterfaceNames() {
        return this.classInterfaces;
    }
    
    public final void setFields(List<FieldInfo> fields) {
        this.fields = fields;
    }
    
    public final List<FieldInfo> getFields() {
        return this.fields;
    }
    
    public final void setMethods(List<MethodInfo> methods) {
        this.methods = methods;
    }
    
    public final List<MethodInfo> getMethods() {
        return this.methods;
    }
    
    /**
     * Linear scan that returns the first method whose name and descriptor both match exactly, or
     * null; overloads share a name, so the descriptor is what tells them apart.
     */
    public final MethodInfo findMethod(String name, String descriptor) {
        for (MethodInfo method : this.methods) {
            if (method.getName().equals(name) && method.getDescriptor().equals(descriptor)) {
                return method;
            }
        }
        return null;
    }
    
    public final boolean isLoaded() {
        return this.loaded;
    }
    
    public final void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
    
    private boolean hasFlag(int flag) {
        if ((this.flags & flag) > 0) return true;
        return false;
    }
    
    private boolean hasAccessFlag(int flag) {
        if ((this.accessFlags & flag) > 0) return true;
        return false;
    }
    
    @Override
    public final int hashCode() {
        // Folds the same 22 fields that equals compares, hashing longs as x ^ (x >>> 32) and
        // booleans as 1231/1237; because the fields are mutable, the hash changes after any setter
        // or relocate, so an instance held in a hash-based collection must not be changed.
        return (((((((((((((((((((((31 + this.accessFlags) * 31 + (int)(this.address ^ this.address >>> 32)) * 31 + (int)(this.initializerAddress ^ this.initializerAddress >>> 32)) * 31 + this.classDataSize) * 31 + (this.name == null ? 0 : this.name.hashCode())) * 31 + this.classRefCount) * 31 + this.fieldCount) * 31 + (this.fields == null ? 0 : this.fields.hashCode())) * 31 + (this.registered ? 1231 : 1237)) * 31 + (int)(this.attributesAddress ^ this.attributesAddress >>> 32)) * 31 + (int)(this.typeInfoAddress ^ this.typeInfoAddress >>> 32)) * 31 + this.instanceDataOffset) * 31 + this.instanceDataSize) * 31 + this.instanceRefCount) * 31 + this.interfaceCount) * 31 + (this.classInterfaces == null ? 0 : this.classInterfaces.hashCode())) * 31 + (this.loaded ? 1231 : 1237)) * 31 + this.methodCount) * 31 + (this.methods == null ? 0 : this.methods.hashCode())) * 31 + (this.superclassName == null ? 0 : this.superclassName.hashCode())) * 31 + (int)(this.vtableAddress ^ this.vtableAddress >>> 32)) * 31 + (int)(this.itableAddress ^ this.itableAddress >>> 32);
    }
    
    @Override
    public final boolean equals(Object obj) {
        // Compares the same 22 fields as hashCode, including the field, method and interface lists
        // through List.equals, which compares elements in order.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        ClassInfo other = (ClassInfo) obj;
        if (this.accessFlags != other.accessFlags) {
            return false;
        }
        if (this.address != other.address) {
            return false;
        }
        if (this.initializerAddress != other.initializerAddress) {
            return false;
        }
        if (this.classDataSize != other.classDataSize) {
            return false;
        }
        // Name, superclass name and list fields are compared null-safely: two nulls count as
        // equal.
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        if (this.classRefCount != other.classRefCount) {
            return false;
        }
        if (this.fieldCount != other.fieldCount) {
            return false;
        }
        if (this.fields == null) {
            if (other.fields != null) {
                return false;
            }
        } else if (!this.fields.equals(other.fields)) {
            return false;
        }
        if (this.registered != other.registered) {
            return false;
        }
        if (this.attributesAddress != other.attributesAddress) {
            return false;
        }
        if (this.typeInfoAddress != other.typeInfoAddress) {
            return false;
        }
        if (this.instanceDataOffset != other.instanceDataOffset) {
            return false;
        }
        if (this.instanceDataSize != other.instanceDataSize) {
            return false;
        }
        if (this.instanceRefCount != other.instanceRefCount) {
            return false;
        }
        if (this.interfaceCount != other.interfaceCount) {
            return false;
        }
        if (this.classInterfaces == null) {
            if (other.classInterfaces != null) {
                return false;
            }
        } else if (!this.classInterfaces.equals(other.classInterfaces)) {
            return false;
        }
        if (this.loaded != other.loaded) {
            return false;
        }
        if (this.methodCount != other.methodCount) {
            return false;
        }
        if (this.methods == null) {
            if (other.methods != null) {
                return false;
            }
        } else if (!this.methods.equals(other.methods)) {
            return false;
        }
        if (this.superclassName == null) {
            if (other.superclassName != null) {
                return false;
            }
        } else if (!this.superclassName.equals(other.superclassName)) {
            return false;
        }
        if (this.vtableAddress != other.vtableAddress) {
            return false;
        }
        if (this.itableAddress != other.itableAddress) {
            return false;
        }
        return true;
    }
    
    public final boolean isInterface() {
        return AccessFlags.isInterface(this.accessFlags);
    }
    
    public final boolean isArray() {
        // Array classes carry descriptor names starting with '[', e.g. "[I" or
        // "[Ljava/lang/String;".
        if (this.name.charAt(0) == '[') {
            return true;
        }
        return false;
    }
    
    public final String getComponentType() {
        // Strips one leading '['; e.g. "[[I" gives "[I" and "[Ljava/lang/String;" gives
        // "Ljava/lang/String;"; only meaningful when isArray is true.
        return this.name.substring(1);
    }
    
    private boolean isNotInterface() {
        return !AccessFlags.isInterface(this.accessFlags);
    }
    
    public final boolean isSubclassOf(ClassInfoRegistry registry, String name) {
        return isAssignable(registry, this, name);
    }
    
    public final boolean isSubclassOf(ClassInfoRegistry registry, ClassInfo other) {
        return isAssignable(registry, this, other.name);
    }
    
    // Checks the class itself, its superclass chain and its own interfaces.
    private static boolean isAssignable(ClassInfoRegistry registry, ClassInfo record, String name) {
        // An exact name match with the class itself is checked before any registry lookup.
        if (record.name.equals(name)) {
            return true;
        }
        
        // Walks up by superclass name; the walk ends when the registry has no entry for the next
        // name, including at the top of the chain.
        for (ClassInfo superclass = registry.find(record.superclassName); superclass != null; superclass = registry.find(superclass.superclassName)) {
            if (superclass.name.equals(name)) {
                return true;
            }
        }
        
        // Each interface recurses through isAssignable, so its own superclass chain and
        // super-interfaces are reached too; interfaces the registry does not know are skipped.
        for (String interfaceName : record.classInterfaces) {
            ClassInfo iface = registry.find(interfaceName);
            if (iface != null && isAssignable(registry, iface, name)) {
                return true;
            }
        }
        return false;
    }
    
    public final int getModifiers() {
        // Copies only the public, private, protected, static, final, abstract and strict bits;
        // e.g. accessFlags 0x0601 (public, interface, abstract) gives 0x0401 = 1025, since the
        // interface bit is dropped.
        int modifiers = 0;
        if ((this.accessFlags & 1) != 0) {
            modifiers = 1;
        }
        if ((this.accessFlags & 4) != 0) {
            modifiers |= 4;
        }
        if ((this.accessFlags & 2) != 0) {
            modifiers |= 2;
        }
        if ((this.accessFlags & 1024) != 0) {
            modifiers |= 1024;
        }
        if ((this.accessFlags & 8) != 0) {
            modifiers |= 8;
        }
        if ((this.accessFlags & 16) != 0) {
            modifiers |= 16;
        }
        if ((this.accessFlags & 2048) != 0) {
            modifiers |= 2048;
        }
        return modifiers;
    }
    
    public final int getStatus(ClassInfoRegistry registry, MemoryAccess memory) {
        // Called for its side effect of filling the cached class object before the test below.
        this.getClassObjectAddress(registry, memory);
        // Gives 7 once a class object is known, and always for array classes even without one;
        // otherwise 0.
        return this.classObject != 0 || this.isArray() ? 7 : 0;
    }
    
    public final String getSignature() {
        // e.g. "java/lang/String" becomes "Ljava/lang/String;"; array names are already
        // descriptors and are returned unchanged.
        if (!this.isArray()) return new StringBuilder("L").append(this.name).append(";").toString();
        return this.name;
    }
    
    private void setExtraEntries(List extraEntries) {
        this.extraEntries = extraEntries;
    }
    
    private List getExtraEntries() {
        return this.extraEntries;
    }
    
    public final void relocate(long delta) {
        // Shifts only address and the members' addresses; baseAddr and the other stored addresses
        // stay put. e.g. address 0x1000 with delta 0x4000 becomes 0x5000, and a second call shifts
        // again, so delta is relative to the current position.
        this.address += delta;
        for (MethodInfo method : this.methods) {
            method.relocate(delta);
        }
        for (FieldInfo field : this.fields) {
            field.relocate(delta);
        }
    }
}
