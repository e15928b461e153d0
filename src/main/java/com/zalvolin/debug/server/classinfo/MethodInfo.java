/*
 * Holds the metadata of one compiled method as read for the debugger. It keeps the owner class,
 * raw flags and access bits, vtable index, name, descriptor and code size, plus addresses in the
 * target image: attributes, implementation, synchronized implementation, line table, target
 * function pointer and callback implementation. A loader fills it through the setters. equals and
 * hashCode cover every value except annotations and identify the owner by internal name, and
 * relocate shifts all addresses together when the image is loaded at a different base.
 */
package com.zalvolin.debug.server.classinfo;

import java.util.Collections;
import java.util.List;

public final class MethodInfo {

    private ClassInfo owner;
    private int flags;
    private int vtableIndex;
    private int access;
    private String name;
    private String descriptor;
    /**
     * Every address field uses zero for absent, and relocate never moves a zero.
     */
    private long attributesAddr;
    /**
     * A length rather than an address, so relocate leaves it unchanged, as it does vtableIndex.
     */
    private int size;
    private long implAddr;
    private long synchronizedImplAddr;
    private long linetable;
    private long targetFnPtrAddr;
    private long callbackImplAddr;
    /**
     * Starts as the shared immutable empty list until setAnnotations replaces it; equals and
     * hashCode ignore it.
     */
    private List annotations = Collections.emptyList();
    
    public final ClassInfo getOwner() {
        return owner;
    }
    public final void setOwner(ClassInfo owner) {
        this.owner = owner;
    }
    private int getFlags() {
        return flags;
    }
    public final void setFlags(int flags) {
        this.flags = flags;
    }
    private int getVtableIndex() {
        return vtableIndex;
    }
    public final void setVtableIndex(int vtableIndex) {
        this.vtableIndex = vtableIndex;
    }
    public final int getAccess() {
        return access;
    }
    public final void setAccess(int access) {
        this.access = access;
    }
    public final String getName() {
        return name;
    }
    public final void setName(String name) {
        this.name = name;
    }
    public final String getDescriptor() {
        return descriptor;
    }
    public final void setDescriptor(String desc) {
        this.descriptor = desc;
    }
    private long getAttributesAddr() {
        return attributesAddr;
    }
    public final void setAttributesAddr(long attributesAddr) {
        this.attributesAddr = attributesAddr;
    }
    public final int getSize() {
        return size;
    }
    public final void setSize(int size) {
        this.size = size;
    }
    public final long getImplAddr() {
        return implAddr;
    }
    public final void setImplAddr(long implAddr) {
        this.implAddr = implAddr;
    }
    private long getSynchronizedImplAddr() {
        return synchronizedImplAddr;
    }
    public final void setSynchronizedImplAddr(long synchronizedImplAddr) {
        this.synchronizedImplAddr = synchronizedImplAddr;
    }
    private long getLinetable() {
        return linetable;
    }
    public final void setLinetable(long linetable) {
        this.linetable = linetable;
    }
    private long getTargetFnPtrAddr() {
        return targetFnPtrAddr;
    }
    public final void setTargetFnPtrAddr(long targetFnPtrAddr) {
        this.targetFnPtrAddr = targetFnPtrAddr;
    }
    private long getCallbackImplAddr() {
        return callbackImplAddr;
    }
    public final void setCallbackImplAddr(long callbackImplAddr) {
        this.callbackImplAddr = callbackImplAddr;
    }
    /**
     * True when any of the given bits is set in flags; e.g. flags 0x0005 with bits 0x0004 gives
     * true.
     */
    private boolean hasFlag(int bits) {
        return (flags & bits) > 0;
    }
    /**
     * Same test against access, e.g. access 0x0009 with bits 0x0008 gives true.
     */
    private boolean hasAccess(int bits) {
        return (access & bits) > 0;
    }
    
    @Override
    public final String toString() {
        return "MethodInfo [name=" + name + ", owner=" + owner + ", flags=" + flags + ", vtableIndex=" + vtableIndex + ", access="
                + access + ", desc=" + descriptor + ", attributesAddr=" + attributesAddr + ", size=" + size + ", implAddr="
                + implAddr + ", synchronizedImplAddr=" + synchronizedImplAddr + ", linetable=" + linetable + ", targetFnPtrAddr="
                + targetFnPtrAddr + ", callbackImplAddr=" + callbackImplAddr + "]";
    }
    @Override
    public final int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + access;
        // Each long address is folded to an int by xoring its upper and lower 32 bits, as
        // Long.hashCode does.
        result = prime * result + (int) (attributesAddr ^ (attributesAddr >>> 32));
        result = prime * result + (int) (callbackImplAddr ^ (callbackImplAddr >>> 32));
        result = prime * result + ((descriptor == null) ? 0 : descriptor.hashCode());
        result = prime * result + flags;
        result = prime * result + (int) (implAddr ^ (implAddr >>> 32));
        result = prime * result + (int) (linetable ^ (linetable >>> 32));
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        // Hashes the owner's internal name, matching equals, so methods read into different
        // ClassInfo instances of the same class can still be equal.
        result = prime * result + ((owner == null) ? 0 : owner.getInternalName().hashCode());
        result = prime * result + size;
        result = prime * result + (int) (synchronizedImplAddr ^ (synchronizedImplAddr >>> 32));
        result = prime * result + (int) (targetFnPtrAddr ^ (targetFnPtrAddr >>> 32));
        result = prime * result + vtableIndex;
        return result;
    }
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MethodInfo other = (MethodInfo) obj;
        if (access != other.access) {
            return false;
        }
        if (attributesAddr != other.attributesAddr) {
            return false;
        }
        if (callbackImplAddr != other.callbackImplAddr) {
            return false;
        }
        if (descriptor == null) {
            if (other.descriptor != null) {
                return false;
            }
        } else if (!descriptor.equals(other.descriptor)) {
            return false;
        }
        if (flags != other.flags) {
            return false;
        }
        if (implAddr != other.implAddr) {
            return false;
        }
        if (linetable != other.linetable) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (owner == null) {
            if (other.owner != null) {
                return false;
            }
        } else if (other.owner == null || !owner.getInternalName().equals(other.owner.getInternalName())) {
            return false;
        }
        if (size != other.size) {
            return false;
        }
        if (synchronizedImplAddr != other.synchronizedImplAddr) {
            return false;
        }
        if (targetFnPtrAddr != other.targetFnPtrAddr) {
            return false;
        }
        if (vtableIndex != other.vtableIndex) {
            return false;
        }
        return true;
    }

    /**
     * Copies the Java method modifier bits from access to the same positions: public, private,
     * protected, abstract, static, final, synchronized, native and strict. Example: access 0x1029
     * gives 0x0029; synthetic 0x1000, bridge 0x0040 and varargs 0x0080 are dropped.
     */
    public final int getModifierFlags() {
        int result = 0;

        if ((access & 0x0001) != 0) {
            // Assignment rather than OR is enough because result is still zero here.
            result = 1;
        }

        if ((access & 0x0002) != 0) {
            result |= 2;
        }

        if ((access & 0x0004) != 0) {
            result |= 4;
        }

        if ((access & 0x0400) != 0) {
            result |= 0x0400;
        }
        
        if ((access & 0x0008) != 0) {
            result |= 8;
        }

        if ((access & 0x0010) != 0) {
            result |= 16;
        }

        // In method access flags, bit 0x0020 means synchronized, though the same bit is ACC_SUPER
        // for classes.
        if ((access & 0x0020) != 0) {
            result |= 0x0020;
        }

        if ((access & 0x0100) != 0) {
            result |= 0x0100;
        }
        
        if ((access & 0x0800) != 0) {
            result |= 0x0800;
        }

        return result;
    }

    public final void setAnnotations(List annotations) {
        this.annotations = annotations;
    }

    private List getAnnotations() {
        return annotations;
    }

    /**
     * Adds delta to each of the six address fields that is nonzero, e.g. implAddr 0x1000 with
     * delta 0x400 becomes 0x1400, while an unset linetable stays 0. These fields feed equals and
     * hashCode, so relocate before storing the instance in a hashed collection.
     */
    public final void relocate(long delta) {
        if (attributesAddr != 0) {
            attributesAddr += delta;
        }
        if (callbackImplAddr != 0) {
            callbackImplAddr += delta;
        }
        if (implAddr != 0) {
            implAddr += delta;
        }
        if (linetable != 0) {
            linetable += delta;
        }
        if (synchronizedImplAddr != 0) {
            synchronizedImplAddr += delta;
        }
        if (targetFnPtrAddr != 0) {
            targetFnPtrAddr += delta;
        }
    }
    
}
