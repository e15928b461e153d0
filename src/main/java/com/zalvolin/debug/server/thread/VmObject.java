/*
 * Wraps an object or array in the debugged process's memory, located by its address, and exposes
 * its type name, fields and array elements. The static read method is the entry point. It follows
 * the object's first word to its class, reads the class name (cached in the ClassInfoRegistry),
 * then builds either an array view with length and element layout or an object view with VmFields
 * taken from the class's ClassInfo. Element accessors compute absolute addresses from the stored
 * data start and go through MemoryAccess, while field access goes through VmField. Apart from the
 * field-name cache, instances never change after construction, and views with the same address are
 * equal.
 */
package com.zalvolin.debug.server.thread;

import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.classinfo.ClassInfo;
import com.zalvolin.debug.server.classinfo.ClassInfoRegistry;
import com.zalvolin.debug.server.classinfo.FieldInfo;
import com.zalvolin.debug.server.memory.MemoryAccess;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.robovm.compiler.config.Arch;

public final class VmObject {
    
    /**
     * Skips seven pointer-sized words in the class structure to reach the pointer to its name
     * string: 28 bytes on 32-bit targets, 56 bytes on 64-bit ones.
     */
    private static long getClassNameOffset(Arch arch) {
        if (arch.is32Bit()) {
            return 4 + 4 + 4 + 4 + 4 + 4 + 4;
        } else {
            return 8 + 8 + 8 + 8 + 8 + 8 + 8;
        }
    }
    
    /**
     * The array length sits after two pointer-sized header words, so it is at byte 8 on 32-bit
     * targets and byte 16 on 64-bit ones.
     */
    private static long getArrayLengthOffset(Arch arch) {
        if (arch.is32Bit()) {
            return 4 + 4;
        } else {
            return 8 + 8;
        }
    }

    /**
     * Element data follows the 4-byte length. On 32-bit it always starts at byte 12. On 64-bit,
     * 8-byte elements (long, double and references) start at byte 24 so they are 8-aligned, and
     * all smaller elements start at byte 20.
     */
    private static long getArrayDataOffset(Arch arch, ValueType elementType) {
        if (arch.is32Bit()) {
            return getArrayLengthOffset(arch) + 4;
        } else {
            if (elementType == ValueType.Long 
                    || elementType == ValueType.Double 
                    || elementType == ValueType.Object 
                    || elementType == ValueType.Array) {
                return getArrayLengthOffset(arch) + 8;
            } else {
                return getArrayLengthOffset(arch) + 4;
            }
        }
    }
    
    private final MemoryAccess memory;
    /**
     * The object's own address; the class address is the pointer stored in its first word.
     */
    private final long address;
    private final long classAddress;
    /**
     * Either a class name or, when it starts with '[', an array descriptor; isArray and every kind
     * check below rely only on this first character.
     */
    private final String typeName;
    
    // Arrays
    private final int length;
    private final ValueType elementType;
    /**
     * Absolute address of element 0, because read adds the object address to the layout offset
     * before storing it.
     */
    private final long dataOffset;
    
    // Classes
    private final List<VmField> fields;
    /**
     * Keyed by field name and filled by the constructor. If two fields share a name, the later one
     * in the list replaces the earlier one, and lookups return it.
     */
    private final Map fieldCache = new HashMap();
    
    /**
     * May be null for arrays, since read passes whatever infoRegistry.find returns for the array
     * descriptor.
     */
    private final ClassInfo classInfo;
    
    /**
     * Object-view constructor: the array members are zeroed, and every field is indexed by name up
     * front.
     */
    private VmObject(MemoryAccess memory, long address, long classAddress, 
            String typeName, List<VmField> fields, ClassInfo classInfo) {
        
        this.memory = memory;
        this.address = address;
        this.classAddress = classAddress;
        this.typeName = typeName;
        this.fields = fields;
        this.length = 0;
        this.elementType = null;
        this.dataOffset = 0;
        this.classInfo = classInfo;
        
        for (Iterator i = fields.iterator(); i.hasNext();) {
            VmField field = (VmField) i.next();
            fieldCache.put(field.getField().getName(), field);
        }
    }

    /**
     * Array-view constructor: the field list stays null, so the name cache stays empty.
     */
    private VmObject(MemoryAccess memory, long address, long classAddress, 
            String typeName, int length, ValueType elementType, 
            long dataOffset,
            ClassInfo classInfo) {
        
        this.memory = memory;
        this.address = address;
        this.classAddress = classAddress;
        this.typeName = typeName;
        this.length = length;
        this.elementType = elementType;
        this.dataOffset = dataOffset;
        this.fields = null;
        this.classInfo = classInfo;
    }
    
    public final long getAddress() {
        return address;
    }
    
    public final String getTypeName() {
        return typeName;
    }

    public final boolean isArray() {
        return typeName.charAt(0) == '[';
    }
    
    /**
     * Only meaningful for arrays; object views throw rather than report the zero set by their
     * constructor.
     */
    public final int getLength() {
        if (!isArray()) {
            throw new DebuggerException("Not an array");
        }
        return length;
    }
    
    public final void setBooleanElement(int index, boolean value) {
        if (!isArray()) {
            throw new DebuggerException("Not an array");
        }
        if (index < 0) {
            throw new DebuggerException("index out of bounds: " + index);
        }
        if (index >= length) {
            throw new DebuggerException("index out of bounds: " + index + " >= " + length);
        }
        // Worked example: an int array at address 4096 on a 64-bit target has data start 4116, so
        // index 3 is written at 4116 + 4 × 3 = 4128. The same formula is used by every element
        // setter and getter.
        long offset = dataOffset + (ValueType.sizeOf(elementType, memory.getArch()) * index);
        // Booleans are stored as a single byte holding 1 or 0.
        memory.writeByte(offset, (byte) (value ? 1 : 0));
    }
    
    public final void setByteElement(int index, byte value) {
        if (!isArray()) {
            throw new DebuggerException("Not an array");
        }
        if (index < 0) {
            throw new DebuggerException("index out of bounds: " + index);
        }
        if (index >= length) {
            throw new DebuggerException("index out of bounds: " + index + " >= " + length);
        }
        long offset = dataOffset + (ValueType.sizeOf(elementType, memory.getArch()) * index);
        memory.writeByte(offset, value);
    }
    
    public final void setCharElement(int index, char value) {
        if (!isArray()) {
            throw new DebuggerException("Not an array");
        }
        if (index < 0) {
            throw new DebuggerException("index out of bounds: " + index);
        }
        if (index >= length) {
            throw new DebuggerException("index out of bounds: " + index + " >= " + length);
        }
        long offset = dataOffset + (ValueType.sizeOf(elementType, memory.getArch()) * index);
        memory.writeChar(offset, value);
    }
    
    public final void setShortElement(int index, short value) {
        if (!isArray()) {
            throw new DebuggerException("Not an array");
        }
        if (index < 0) {
            throw new DebuggerException("index out of bounds: " + index);
        }
        if (index >= length) {
            throw new DebuggerException("index out of bounds: " + index + " >= " + length);
        }
        long offset = dataOffset + (ValueType.sizeOf(elementType, memory.getArch()) * index);
        memory.writeShort(offset, value);
    }
    
    public final void setIntElement(int index, int value) {
        if (!isArray()) {
            throw new DebuggerException("Not an array");
        }
        if (index < 0) {
            throw new DebuggerException("index out of bounds: " + index);
        }
        if (index >= length) {
            throw new DebuggerException("index out of bounds: " + index + " >= " + length);
        }
        long offset = dataOffset + (ValueType.sizeOf(elementType, memory.getArch()) * index);
        memory.writeInt(offset, value);
    }
    
    public final void setLongElement(int index, long value) {
        if (!isArray()) {
            throw new DebuggerException("Not an array");
        }
        if (index < 0) {
            throw new DebuggerException("index out of bounds: " + index);
        }
        if (index >= length) {
            throw new DebuggerException("index out of bounds: " + index + " >= " + length);
        }
        long offset = dataOffset + (ValueType.sizeOf(elementType, memory.getArch()) * index);
        memory.writeLong(offset, value);
    }
    
    public final void setFloatElement(int index, float value) {
        if (!isArray()) {
            throw new DebuggerException("Not an array");
        }
        if (index < 0) {
            throw new DebuggerException("index out of bounds: " + index);
        }
        if (index >= length) {
            throw new DebuggerException("index out of bounds: " + index + " >= " + length);
        }
        long offset = dataOffset + (ValueType.sizeOf(elementType, memory.getArch()) * index);
        memory.writeFloat(offset, value);
    }
    
    public final void setDoubleElement(int index, double value) {
        if (!isArray()) {
            throw new DebuggerException("Not an array");
        }
        if (index < 0) {
            throw new DebuggerException("index out of bounds: " + index);
        }
        if (index >= length) {
            throw new DebuggerException("index out of bounds: " + index + " >= " + length);
        }
        long offset = dataOffset + (ValueType.sizeOf(elementType, memory.getArch()) * index);
        memory.writeDouble(offset, value);
    }
    
    public final void setObjectElement(int index, VmObject value) {
        if (!isArray()) {
            throw new DebuggerException("Not an array");
        }
        if (index < 0) {
            throw new DebuggerException("index out of bounds: " + index);
        }
        if (index >= length) {
            throw new DebuggerException("index out of bounds: " + index + " >= " + length);
        }
        long offset = dataOffset + (ValueType.sizeOf(elementType, memory.getArch()) * index);
        // A null reference is stored as a zero pointer; otherwise the element receives the target
        // view's address.
        memory.writePointer(offset, value == null ? 0 : value.address);
    }
    
    public final Value getElement(int index) {
        if (!isArray()) {
            throw new DebuggerException("Not an array");
        }
        if (index < 0) {
            throw new DebuggerException("index out of bounds: " + index);
        }
        if (index >= length) {
            throw new DebuggerException("index out of bounds: " + index + " >= " + length);
        }
        // Returns a MemoryValue bound to the element's address, unlike getElements, which decodes
        // ConstantValues from a single buffer read.
        return new MemoryValue(memory, dataOffset + index 
                * ValueType.sizeOf(elementType, memory.getArch()), 
                elementType);
    }
    
    public final Value[] getElements(int index, int len) {
        if (!isArray()) {
            throw new DebuggerException("Not an array");
        }
        if (index < 0) {
            throw new DebuggerException("index out of bounds: " + index);
        }
        // The empty case is checked before the start index, so a request at index == length with
        // len 0 still returns an empty array.
        if (len == 0) {
            return new Value[0];
        }
        if (index >= length) {
            throw new DebuggerException("index out of bounds: " + index + " >= " + length);
        }
        // Rejects ranges running past the end, e.g. index 2, len 3 on a length-4 array gives 5 >
        // 4.
        if (index + len > length) {
            throw new DebuggerException("index out of bounds: " + index + " + " + len
                    + " > " + length);
        }
        
        int elementSize = ValueType.sizeOf(elementType, memory.getArch()); 
        // Reads the whole range in one transfer, elementSize × len bytes, and decodes elements
        // from the buffer afterwards.
        ByteBuffer buffer = memory.readBuffer(dataOffset + index 
                * elementSize, elementSize * len);
        
        Value[] values = new Value[len];
        int i = 0;
        // p is the byte position inside the buffer and advances by one element size per step,
        // while i counts elements.
        for (int p = 0; p < len * elementSize; p += elementSize) {
            if (elementType == ValueType.Boolean) {
                values[i] = buffer.get(p) != 0 ? new ConstantValue(memory, true) 
                        : new ConstantValue(memory, false);
            } else if (elementType == ValueType.Byte) {
                values[i] = new ConstantValue(memory, buffer.get(p));
            } else if (elementType == ValueType.Short) {
                values[i] = new ConstantValue(memory, buffer.getShort(p));
            } else if (elementType == ValueType.Char) {
                values[i] = new ConstantValue(memory, buffer.getChar(p));
            } else if (elementType == ValueType.Int) {
                values[i] = new ConstantValue(memory, buffer.getInt(p));
            } else if (elementType == ValueType.Long) {
                values[i] = new ConstantValue(memory, buffer.getLong(p));
            } else if (elementType == ValueType.Float) {
                values[i] = new ConstantValue(memory, buffer.getFloat(p));
            } else if (elementType == ValueType.Double) {
                values[i] = new ConstantValue(memory, buffer.getDouble(p));
            } else if (elementType == ValueType.Object) {
                // Reference elements are pointer-sized, so they are 4-byte ints on 32-bit targets
                // and 8-byte longs otherwise.
                long pointer = memory.getArch().is32Bit() ? buffer.getInt(p) & 0xFFFFFFFFL : buffer
                        .getLong(p);
                values[i] = new ConstantValue(memory, pointer, ValueType.Object);
            } else if (elementType == ValueType.Array) {
                long pointer = memory.getArch().is32Bit() ? buffer.getInt(p) & 0xFFFFFFFFL : buffer
                        .getLong(p);
                values[i] = new ConstantValue(memory, pointer, ValueType.Array);
            } else {
                // Any element type outside the primitives and the two reference kinds aborts the
                // whole read.
                throw new DebuggerException("Illegal array element type: " 
                        + elementType);
            }
            i++;
        }
        
        return values;
    }
    
    public final ValueType getElementType() {
        if (!isArray()) {
            throw new DebuggerException("Not an array");
        }
        return elementType;
    }
    
    @SuppressWarnings("unused")
    private String getElementClassName() {
        if (!isArray()) {
            throw new DebuggerException("Not an array");
        }
        String className = typeName.substring(typeName.lastIndexOf('[') + 1);
        if (className.startsWith("L")) {
            className = className.substring(1, className.length() - 1);
        }
        return className;
    }
    
    private int getComponentOffset() {
        if (!isArray()) {
            throw new DebuggerException("Not an array");
        }
        return typeName.lastIndexOf('[') + 1;
    }
    
    public final List<VmField> getFields() {
        if (isArray()) {
            throw new DebuggerException("Not an object");
        }
        return fields;
    }
    
    /**
     * Returns null when no field has the name.
     */
    public final VmField getField(String name) {
        if (isArray()) {
            throw new DebuggerException("Not an object");
        }
        VmField field = (VmField) fieldCache.get(name);
        if (field != null) {
            return field;
        }
        // Reached only on a cache miss; a match found here is cached for later lookups.
        for (Iterator i = fields.iterator(); i.hasNext();) {
            VmField f = (VmField) i.next();
            if (name.equals(f.getField().getName())) {
                fieldCache.put(name, f);
                return f;
            }
        }
        return null;
    }
    
    /**
     * Arrays and classes whose ClassInfo has no super name are returned unchanged. Otherwise the
     * result is a new view of the same address whose type name and field list come from the
     * superclass's ClassInfo.
     */
    public final VmObject asSuperclass(ClassInfoRegistry infoRegistry) {
        if (isArray()) {
            return this;
        }
        String superName = infoRegistry.find(typeName).getSuperclassName();
        if (superName == null) {
            return this;
        }
        ClassInfo ci = infoRegistry.find(superName);
        return new VmObject(memory, address, classAddress, ci.getName(), 
                readFields(memory, address, classAddress, ci), ci);
    }
    
    /**
     * Re-reads the field list for the given ClassInfo over the same object and class addresses, so
     * the view's type follows the argument, not the object's class pointer.
     */
    public final VmObject withClassInfo(ClassInfo classInfo) {
        return new VmObject(memory, address, classAddress, classInfo.getName(), 
                readFields(memory, address, classAddress, classInfo), classInfo);
    }
    
    /**
     * Returns null for a null object. Otherwise it consults the registry's address-to-name cache
     * first and reads target memory only on a miss.
     */
    private static String readClassName(ClassInfoRegistry infoRegistry, 
            MemoryAccess memory, long address, long classAddress) {
        
        if (address == 0) {
            return null;
        }
        
        String name = infoRegistry.getNameAt(classAddress);
        if (name != null) {
            return name;
        }
        // Follows the pointer at the fixed name offset inside the class structure, reads the
        // string there, and records it so later objects of the same class skip the memory reads.
        long classNameAddress = memory.readPointer(
                classAddress + getClassNameOffset(memory.getArch()));
        name = memory.readString(classNameAddress);
        infoRegistry.putName(classAddress, name);
        return name;
    }
    
    private static boolean isArrayObject(MemoryAccess memory, long address) {
        if (address == 0) {
            return false;
        }
        
        long classAddress = memory.readPointer(address);
        String arrayName = readClassName(null, memory,
                address, classAddress);
        return arrayName.charAt(0) == '[';
    }
    
    /**
     * A zero address yields null instead of a view, so callers must handle null for null
     * references.
     */
    public static VmObject read(ClassInfoRegistry infoRegistry, 
            MemoryAccess memory, long address) {
        if (address == 0) {
            return null;
        }
        
        long classAddress = memory.readPointer(address);
        String name = readClassName(infoRegistry, memory, address, classAddress);
        if (name.charAt(0) == '[') {
            // This is an array
            String elementTypeName = name.substring(1);
            // Arrays store their length as a 4-byte int inside the object, read once here; the
            // view's bounds checks use this snapshot.
            int length = memory.readInt(address + getArrayLengthOffset(memory.getArch()));
            // The element descriptor is the name minus its first '[', so a nested array such as
            // "[[I" yields "[I" as its element descriptor.
            ValueType elementType = ValueType.fromDescriptor(elementTypeName);
            long dataOffset = getArrayDataOffset(memory.getArch(), elementType);
            return new VmObject(memory, address, classAddress, name, 
                    length, elementType, address + dataOffset, infoRegistry.find(name));
        } else { 
            // This is a Java object
            ClassInfo ci = infoRegistry.find(name);
            // Object views need class info to lay out fields, so an unknown class name is an
            // error, while arrays proceed without one.
            if (ci == null) {
                throw new DebuggerException("Couldn't find class info for " + name);
            }
            return new VmObject(memory, address, classAddress, 
                    name, readFields(memory, address, classAddress, ci), ci);
        }
    }
    
    /**
     * Builds one VmField per field in ClassInfo order, each based at either the class or the
     * instance address.
     */
    private static List<VmField> readFields(MemoryAccess memory, long address, 
            long classAddress, ClassInfo classInfo) {
        List<VmField> fields = new ArrayList<VmField>();
        for (Iterator i = classInfo.getFields().iterator(); i.hasNext();) {
            FieldInfo fi = (FieldInfo) i.next();
            VmField field;
            // Fields with flag 4 are located relative to the class, the rest relative to the instance
            if (fi.isStatic(4)) {
                field = new VmField(memory, classAddress, fi);
            } else {
                field = new VmField(memory, address, fi);
            }
            fields.add(field);
        }
        return fields;
    }
    
    public final ClassInfo getClassInfo() {
        return classInfo;
    }
    
    /**
     * Reads a String by its value, offset and count fields and decodes count chars starting at
     * offset in the value array. A null value array gives null, and a count of 0 gives an empty
     * string.
     */
    public final String readString(ClassInfoRegistry infoRegistry, boolean trim) {
        if (!typeName.equals("java/lang/String")) {
            throw new DebuggerException("value is not a Java String");
        }
        // Each readString call looks up the field and reads the value array anew through the
        // registry.
        VmObject values = getField("value").readObject(infoRegistry);
        if (values == null) {
            return null;
        }
        int offset = getField("offset").getInt();
        int count = getField("count").getInt();
        StringBuffer sb = new StringBuffer();
        // Reads only the used slice, so characters of the shared array outside
        // offset..offset+count are ignored.
        Value[] valueArray = values.getElements(offset, count);
        for (int i = 0, n = valueArray.length; i < n; i++) {
            Value c = valueArray[i];
            char ch = c.getChar();
            // A newline is returned as the two characters backslash and n, so the result is always
            // a single line.
            if (ch == '\n') {
                sb.append("\\n");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
    
    /**
     * Hashes only the address, folding its high and low 32 bits. For example, address 4096 gives
     * 31 + 4096 = 4127.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = address;
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    /**
     * Equality is by address alone, so views created by asSuperclass or withClassInfo equal the
     * view they came from.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VmObject other = (VmObject) obj;
        if (address != other.address)
            return false;
        return true;
    }
}
