// Stand-in for the JDWP analyzer library's tagged value (not served): a JDWP value preceded by its one-byte type tag.
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model;

public final class TaggedValue {
    private final byte tag;
    /** The value's raw bits: the number for integral types, 0/1 for boolean, the IEEE bits for float/double, the id for objects. */
    private final Long value;
    private final int size;

    TaggedValue(byte tag, long value, int size) {
        this.tag = tag;
        this.value = value;
        this.size = size;
    }

    public Object getValue() {
        return value;
    }

    /** Bytes the value takes in the packet, the tag byte included. */
    public int getSize() {
        return size;
    }

    public int getLength() {
        return getSize();
    }

    public int size() {
        return getSize();
    }

    @Override
    public String toString() {
        long v = value;
        switch (tag) {
            case 'B': return "byte " + (byte) v;
            case 'C': return "char '" + (char) v + "'";
            case 'D': return "double " + Double.longBitsToDouble(v);
            case 'F': return "float " + Float.intBitsToFloat((int) v);
            case 'I': return "int " + (int) v;
            case 'J': return "long " + v;
            case 'S': return "short " + (short) v;
            case 'V': return "void";
            case 'Z': return "boolean " + (v != 0);
            case '[': return "array " + v;
            case 's': return "string " + v;
            case 't': return "thread " + v;
            case 'g': return "thread group " + v;
            case 'l': return "class loader " + v;
            case 'c': return "class object " + v;
            default: return "object " + v;
        }
    }
}
