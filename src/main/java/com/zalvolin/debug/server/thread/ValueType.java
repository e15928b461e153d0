/*
 * Lists the kinds of values the debugger handles, each tagged with whether it is primitive,
 * whether it is pointer-sized, and the C type name used for it. fromDescriptor chooses a kind from
 * the first character of a JVM descriptor. sizeOf gives byte widths, with pointer kinds depending
 * on the target Arch.
 */
package com.zalvolin.debug.server.thread;

import org.robovm.compiler.config.Arch;

/*
 * Types of values.
 */
public enum ValueType {
    /**
     * Unknown is neither primitive nor pointer, so pointer getters reject it and sizeOf returns 0
     * for it.
     */
    Unknown(false, "unknown"),
    /**
     * Void counts as primitive, yet sizeOf has no case for it and returns 0.
     */
    Void(true, "void"),
    Boolean(true, "unsigned char"),
    Byte(true, "char"),
    Char(true, "unsigned short"),
    Short(true, "short"),
    Int(true, "int"),
    Long(true, "long long"),
    Float(true, "float"),
    Double(true, "double"),
    /**
     * Object, Array and Pointer are the only kinds with pointer set, which is what the getPointer
     * checks test.
     */
    Object(false, true, "void*"),
    Array(false, true, "void*"),
    Pointer(false, true, "void*");

    private final boolean primitive;
    private final boolean pointer;
    private final String cName;

    private ValueType(boolean primitive, String cName) {
        this(primitive, false, cName);
    }

    private ValueType(boolean primitive, boolean pointer, String cName) {
        this.primitive = primitive;
        this.pointer = pointer;
        this.cName = cName;
    }
    
    /**
     * Byte width of a value of the given kind. For example, Long is 8, and Object is 4 on a 32-bit
     * Arch and 8 otherwise. Void and Unknown fall through to 0.
     */
    public static int sizeOf(ValueType type, Arch arch) {
        if(type == Boolean) {
            return 1;
        } else if(type == Byte) {
        	return 1;
        } else if(type == Short) {
        	return 2;
        } else if(type == Char) {
        	return 2;
        } else if(type == Int) {
        	return 4;
        } else if(type == Long) {
        	return 8;
        } else if(type == Float) {
        	return 4;
        } else if(type == Double) {
        	return 8;
        } else if(type == Object || type == Array || type == Pointer) {
            if(arch.is32Bit()) {
            	return 4;
            } else {
                return 8;
            }
        }
        return 0;
    }
    /**
     * Only the first character decides, so "[I" gives Array and trailing text is ignored, e.g.
     * "II" gives Int. Unlike ConstantValue.fromDescriptor, "V" is accepted here. An empty string
     * makes charAt throw StringIndexOutOfBoundsException.
     */
    public static ValueType fromDescriptor(String desc) {
        switch(desc.charAt(0)) {
            case '[': return Array;
            case 'L': return Object;
            case 'I': return Int;
            case 'J': return Long;
            case 'B': return Byte;
            case 'C': return Char;
            case 'Z': return Boolean;
            case 'S': return Short;
            case 'D': return Double;
            case 'F': return Float;
            case 'V': return Void;
            default: throw new IllegalArgumentException("Invalid descriptor: " + desc);
        }
    }
    
    public final boolean isPrimitive() {
        return primitive;
    }
    public final boolean isPointer() {
        return pointer;
    }
    public final String getCName() {
        return cName;
    }
}
