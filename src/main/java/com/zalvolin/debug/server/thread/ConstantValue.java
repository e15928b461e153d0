/*
 * Holds a typed Java primitive or pointer value inside the debugger itself instead of reading it
 * from VM memory. Each constructor fixes the ValueType that matches the Java type it is given.
 * Each getter checks that type before unboxing the stored object, and the MemoryAccess is only
 * handed to the superclass. fromDescriptor builds a zero, false or null-pointer default for a JVM
 * type descriptor.
 */
package com.zalvolin.debug.server.thread;

import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.memory.MemoryAccess;

/*
 * Value backed by constants.
 */
public final class ConstantValue extends Value {

    /**
     * Boxed payload whose class matches type, so the casts in the getters succeed: Boolean for
     * Boolean, Long for Long and for every pointer type, and null only for Void.
     */
    private final Object value;
    private final ValueType type;

    /**
     * Void constant; no getter accepts Void, so every typed getter and getPointer throw on it.
     */
    public ConstantValue(MemoryAccess memory) {
        super(memory);
        this.value = null;
        this.type = ValueType.Void;
    }

    public ConstantValue(MemoryAccess memory, boolean value) {
        super(memory);
        this.value = value;
        this.type = ValueType.Boolean;
    }

    public ConstantValue(MemoryAccess memory, byte value) {
        super(memory);
        this.value = value;
        this.type = ValueType.Byte;
    }

    public ConstantValue(MemoryAccess memory, short value) {
        super(memory);
        this.value = value;
        this.type = ValueType.Short;
    }

    public ConstantValue(MemoryAccess memory, char value) {
        super(memory);
        this.value = value;
        this.type = ValueType.Char;
    }

    public ConstantValue(MemoryAccess memory, int value) {
        super(memory);
        this.value = value;
        this.type = ValueType.Int;
    }

    public ConstantValue(MemoryAccess memory, long value) {
        super(memory);
        this.value = value;
        this.type = ValueType.Long;
    }

    /**
     * Pointer constructor; it takes a long like the Long constructor, so the explicit ValueType
     * tells them apart. A non-pointer type such as Long is rejected with IllegalArgumentException,
     * not DebuggerException.
     */
    public ConstantValue(MemoryAccess memory, long value, ValueType type) {
        super(memory);
        if (!type.isPointer()) {
            throw new IllegalArgumentException("Pointer type expected. Got "
                    + type + ".");
        }
        this.value = value;
        this.type = type;
    }

    public ConstantValue(MemoryAccess memory, float value) {
        super(memory);
        this.value = value;
        this.type = ValueType.Float;
    }

    public ConstantValue(MemoryAccess memory, double value) {
        super(memory);
        this.value = value;
        this.type = ValueType.Double;
    }
    
    /**
     * Maps a JVM field descriptor to a zeroed constant of that type. For example, "[I" and
     * "[Ljava/lang/String;" both give Array with pointer 0, "Ljava/lang/String;" gives Object with
     * pointer 0, and "I" gives int 0. Reference descriptors match by prefix but primitive ones
     * must match exactly, so "V" or "II" throw DebuggerException.
     */
    public static ConstantValue fromDescriptor(MemoryAccess mem, String desc) {
        if(desc.startsWith("[")) {
            return new ConstantValue(mem, 0L, ValueType.Array);
        } else if(desc.startsWith("L")) {
            return new ConstantValue(mem, 0L, ValueType.Object);
        } else if(desc.equals("Z")) {
            return new ConstantValue(mem, false);
        } else if(desc.equals("B")) { 
            return new ConstantValue(mem, (byte) 0);
        } else if(desc.equals("S")) { 
            return new ConstantValue(mem, (short) 0);
        } else if(desc.equals("C")) { 
            return new ConstantValue(mem, (char) 0);
        } else if(desc.equals("I")) { 
        	return new ConstantValue(mem, 0); 
        } else if(desc.equals("J")) {
            return new ConstantValue(mem, 0L);
        } else if(desc.equals("F")) {
            return new ConstantValue(mem, 0.0f);
        } else if(desc.equals("D")) {
            return new ConstantValue(mem, 0.0);
        } else {
            throw new DebuggerException("Unknown type descriptor: " + desc);
        }
    }

    @Override
    public final ValueType getType() {
        return type;
    }

    @Override
    public final boolean getBoolean() {
        // Checking the type first means a Long constant asked for getBoolean throws a
        // DebuggerException naming the actual type, rather than a ClassCastException from the
        // cast.
        if (type != ValueType.Boolean) {
            throw new DebuggerException("Value is not a boolean but a " + type);
        }
        return (Boolean) value;
    }

    @Override
    public final byte getByte() {
        if (type != ValueType.Byte) {
            throw new DebuggerException("Value is not a byte but a " + type);
        }
        return (Byte) value;
    }

    @Override
    public final char getChar() {
        if (type != ValueType.Char) {
            throw new DebuggerException("Value is not a char but a " + type);
        }
        return (Character) value;
    }

    @Override
    public final short getShort() {
        if (type != ValueType.Short) {
            throw new DebuggerException("Value is not a short but a " + type);
        }
        return (Short) value;
    }

    @Override
    public final int getInt() {
        if (type != ValueType.Int) {
            throw new DebuggerException("Value is not an int but a " + type);
        }
        // Only an Int constant reaches this cast; a Long holding 5 is not narrowed but rejected
        // above.
        return (Integer) value;
    }

    @Override
    public final long getLong() {
        if (type != ValueType.Long) {
            throw new DebuggerException("Value is not a long but a " + type);
        }
        return (Long) value;
    }

    @Override
    public final float getFloat() {
        if (type != ValueType.Float) {
            throw new DebuggerException("Value is not a float but a " + type);
        }
        return (Float) value;
    }

    @Override
    public final double getDouble() {
        if (type != ValueType.Double) {
            throw new DebuggerException("Value is not a double but a " + type);
        }
        return (Double) value;
    }

    /**
     * Object, Array and Pointer are all accepted, since each was stored as a Long by the pointer
     * constructor.
     */
    @Override
    public final long getPointer() {
        if (!type.isPointer()) {
            throw new DebuggerException("Value is not a ptr but a " + type);
        }
        return (Long) value;
    }
    
    @Override
    public final String toString() {
        return "ConstantValue [value=" + value + ", type=" + type + "]";
    }
}
