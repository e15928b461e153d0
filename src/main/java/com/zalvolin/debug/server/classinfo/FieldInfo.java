/*
 * Holds the metadata of one field as read for the debugger: its owning class, raw flags and access
 * bits, name, descriptor, offset and the address of its attributes. A loader fills it through the
 * setters. equals and hashCode compare every value except the annotations and identify the owner
 * by its internal name rather than by instance, and relocate shifts the stored address when the
 * image moves.
 */
package com.zalvolin.debug.server.classinfo;

import java.util.Collections;
import java.util.List;

public final class FieldInfo {

    private ClassInfo owner;
    private int flags;
    private int access;
    private String name;
    private String descriptor;
    /**
     * Zero means no attributes; relocate leaves zero untouched.
     */
    private long attributesAddr;
    private int offset;
    /**
     * Starts as the shared immutable empty list until setAnnotations replaces it.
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
    private int getAccess() {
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
    public final int getOffset() {
        return offset;
    }
    public final void setOffset(int offset) {
        this.offset = offset;
    }

    public final boolean isStatic(int access) {
        return (flags & 0x0004) > 0;
    }

    private boolean hasAccess(int bits) {
        return (access & bits) > 0;
    }
    @Override
    public final String toString() {
        return "FieldInfo [name=" + name + ", owner=" + owner + ", flags=" + flags
                + ", access=" + access + ", desc=" + descriptor + ", attributesAddr=" + attributesAddr
                + ", offset=" + offset + "]";
    }
    @Override
    public final int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + access;
        // Folds the 64-bit address into an int by xoring its upper and lower halves, as
        // Long.hashCode does.
        result = prime * result + (int) (attributesAddr ^ (attributesAddr >>> 32));
        result = prime * result + ((descriptor == null) ? 0 : descriptor.hashCode());
        result = prime * result + flags;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + offset;
        // Uses the owner's internal name, so equal fields read into two ClassInfo instances of the
        // same class hash alike, consistent with equals.
        result = prime * result + ((owner == null) ? 0 : owner.getInternalName().hashCode());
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
        FieldInfo other = (FieldInfo) obj;
        if (access != other.access) {
            return false;
        }
        if (attributesAddr != other.attributesAddr) {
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
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (offset != other.offset) {
            return false;
        }
        if (owner == null) {
            if (other.owner != null) {
                return false;
            }
        } else if (other.owner == null || !owner.getInternalName().equals(other.owner.getInternalName())) {
            return false;
        }
        return true;
    }

    /**
     * Copies the Java field modifier bits from access to the same positions: public, private,
     * protected, static, final, volatile and transient. Example: access 0x1019 gives 0x0019,
     * because bit 0x1000 is not copied.
     */
    public final int getModifierFlags() {
        int result = 0;

        if ((access & 0x0002) != 0) {
            // Plain assignment is enough here because result is still zero; the later bits are
            // ORed in.
            result = 2;
        }

        if ((access & 0x0001) != 0) {
            result |= 1;
        }

        if ((access & 0x0004) != 0) {
            result |= 4;
        }

        if ((access & 0x0008) != 0) {
            result |= 8;
        }

        if ((access & 0x0010) != 0) {
            result |= 16;
        }

        if ((access & 0x0080) != 0) {
            result |= 128;
        }

        if ((access & 0x0040) != 0) {
            result |= 64;
        }

        return result;
    }

    private void setAnnotations(List annotations) {
        this.annotations = annotations;
    }

    private List getAnnotations() {
        return annotations;
    }

    /**
     * attributesAddr takes part in equals and hashCode, so relocating changes both; an instance
     * held in a hashed collection has to be relocated before it is added.
     */
    public final void relocate(long delta) {
        if (attributesAddr != 0) {
            attributesAddr += delta;
        }
    }

}
