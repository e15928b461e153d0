/*
 * Typed view of one location in VM memory. The address and ValueType are fixed at construction.
 * Each getter checks the requested type and then reads from MemoryAccess at that address on every
 * call, so results follow memory as it changes. Subclasses such as VmField compute the address,
 * and equality depends only on class and address.
 */
package com.zalvolin.debug.server.thread;

import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.memory.MemoryAccess;

/*
 * Value that reads its value from VM memory.
 */
public class MemoryValue extends Value {

    /**
     * Absolute address in VM memory where the value lives; protected so subclasses can use it in
     * their own toString and equality.
     */
    protected final long address;
    protected final ValueType type;
    
    public MemoryValue(MemoryAccess memory, long address, ValueType type) {
        super(memory);
        this.address = address;
        this.type = type;
    }
    
    @Override
    public final ValueType getType() {
        return type;
    }
    
    @Override
    public final boolean getBoolean() {
        if (type != ValueType.Boolean) {
            throw new DebuggerException("Value is not a boolean but a " + type);
        }
        // A boolean is read as one byte, and any nonzero byte counts as true.
        return memory.readByte(address) != 0 ? true : false;
    }

    @Override
    public final byte getByte() {
        if (type != ValueType.Byte) {
            throw new DebuggerException("Value is not a byte but a " + type);
        }
        return memory.readByte(address);
    }

    @Override
    public final char getChar() {
        if (type != ValueType.Char) {
            throw new DebuggerException("Value is not a char but a " + type);
        }
        return memory.readChar(address);
    }

    @Override
    public final short getShort() {
        if (type != ValueType.Short) {
            throw new DebuggerException("Value is not a short but a " + type);
        }
        return memory.readShort(address);
    }

    @Override
    public final int getInt() {
        if (type != ValueType.Int) {
            throw new DebuggerException("Value is not an int but a " + type);
        }
        return memory.readInt(address);
    }

    @Override
    public final long getLong() {
        if (type != ValueType.Long) {
            throw new DebuggerException("Value is not a long but a " + type);
        }
        return memory.readLong(address);
    }

    @Override
    public final float getFloat() {
        if (type != ValueType.Float) {
            throw new DebuggerException("Value is not a float but a " + type);
        }
        return memory.readFloat(address);
    }

    @Override
    public final double getDouble() {
        if (type != ValueType.Double) {
            throw new DebuggerException("Value is not a double but a " + type);
        }
        return memory.readDouble(address);
    }
    
    @Override
    public final long getPointer() {
        if (!type.isPointer()) {
            throw new DebuggerException("Value is not a ptr but a " + type);
        }
        
        // Returns the pointer stored at address, not address itself.
        return memory.readPointer(address);
    }
    
    private MemoryValue withType(ValueType type) {
        return new MemoryValue(memory, address, type);
    }
    
    @Override
    public String toString() {
        return "MemoryValue [address=" + address + ", type=" + type 
                + ", value=" + getData() + "]";
    }
    
    public final long getAddress() {
        return this.address;
    }
    
    /**
     * Only the address is hashed, folded to 32 bits by XOR of its high and low halves. For
     * example, address 0x100000010 gives 0x10 ^ 0x1 = 17, so the result is 31 + 17 = 48.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (address ^ (address >>> 32));
        return result;
    }

    /**
     * Two values of the same class at one address are equal even if their ValueTypes differ. The
     * getClass check keeps a MemoryValue from equalling a VmField at the same address.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MemoryValue other = (MemoryValue) obj;
        if (address != other.address)
            return false;
        return true;
    }
}
