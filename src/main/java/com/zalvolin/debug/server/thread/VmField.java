/*
 * Locates one field of a VM object as a MemoryValue. The address is the object address plus the
 * field's offset from FieldInfo, and the type comes from the field's descriptor. readObject
 * follows reference fields, and equality also compares the FieldInfo.
 */
package com.zalvolin.debug.server.thread;

import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.classinfo.ClassInfoRegistry;
import com.zalvolin.debug.server.classinfo.FieldInfo;
import com.zalvolin.debug.server.memory.MemoryAccess;

/*
 * Representation of a Java field on a VM object.
 */
public final class VmField extends MemoryValue {

    private final FieldInfo field;

    public VmField(MemoryAccess memory, long objAddress, FieldInfo fi) {
        // For example, an object at 0x1000 with a field of offset 16 and descriptor "J" gives a
        // Long value read at 0x1010.
        super(memory, objAddress + fi.getOffset(), ValueType.fromDescriptor(fi.getDescriptor()));
        this.field = fi;
    }

    public final FieldInfo getField() {
        return field;
    }

    @Override
    public final VmObject readObject(ClassInfoRegistry registry) {
        // Only reference fields can be followed. getPointer reads the stored reference at the
        // field address, and VmObject.read then resolves it using the registry.
        if (type != ValueType.Object && type != ValueType.Array) {
            throw new DebuggerException("Not an object or array but a " + type);
        }
        return VmObject.read(registry, memory, getPointer());
    }


    @Override
    public final String toString() {
        return "VmField [name=" + field.getName() + ", desc=" + field.getDescriptor() + ", address=" + address
                + ", type=" + type + ", value=" + getData() + "]";
    }
    
    @Override
    public final int hashCode() {
        final int prime = 31;
        // Starts from the superclass hash, which covers only the address, then mixes in the
        // FieldInfo and the address again.
        int result = super.hashCode();
        result = prime * result + ((field == null) ? 0 : field.hashCode());
        result = prime * result + (int) (address ^ (address >>> 32));
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        // super.equals already requires the same class and the same address, so two different
        // FieldInfos at one address are told apart only by the comparison below.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        VmField other = (VmField) obj;
        if (field == null) {
            if (other.field != null)
                return false;
        } else if (!field.equals(other.field))
            return false;
        if (address != other.address)
            return false;
        return true;
    }
}
