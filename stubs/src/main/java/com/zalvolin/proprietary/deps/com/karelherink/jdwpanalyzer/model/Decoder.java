// Stand-in for the JDWP analyzer library's decoder base (not served): the id widths and the readers every packet decoder uses.
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model;

import java.nio.charset.StandardCharsets;

public abstract class Decoder {
    // JDWP id widths in bytes, as the VM's IDSizes reply gives them; 8 until one is seen.
    protected static volatile int fieldIdSize = 8;
    protected static volatile int methodIdSize = 8;
    protected static volatile int objectIdSize = 8;
    protected static volatile int referenceTypeIdSize = 8;
    protected static volatile int frameIdSize = 8;
    /** Width of an object id, under its older name. */
    protected static volatile int size = 8;
    /** typeTag(1) + classID + methodID + index(8) */
    protected static volatile int locationSize = 1 + 8 + 8 + 8;

    /** Decodes the data part of one packet (the bytes after the 11-byte header). */
    public abstract Node decode(Buffer buffer);

    public static synchronized void setIdSizes(int field, int method, int object, int refType, int frame) {
        fieldIdSize = field;
        methodIdSize = method;
        objectIdSize = object;
        size = object;
        referenceTypeIdSize = refType;
        frameIdSize = frame;
        locationSize = 1 + refType + method + 8;
    }

    /** Big-endian unsigned number of n bytes at offset. */
    protected static long readNumber(Buffer buffer, int offset, int n) {
        byte[] bytes = buffer.getBytes();
        long value = 0;
        for (int i = 0; i < n; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xff);
        }
        return value;
    }

    protected static long readValue(Buffer buffer, int offset, int n) {
        return readNumber(buffer, offset, n);
    }

    protected static String readString(Buffer buffer, int offset, int len) {
        return new String(buffer.getBytes(), offset, len, StandardCharsets.UTF_8);
    }

    protected static Location readLocation(Buffer buffer, int offset) {
        byte typeTag = buffer.getBytes()[offset];
        long classId = readNumber(buffer, offset + 1, referenceTypeIdSize);
        long methodId = readNumber(buffer, offset + 1 + referenceTypeIdSize, methodIdSize);
        long index = readNumber(buffer, offset + 1 + referenceTypeIdSize + methodIdSize, 8);
        return new Location(typeTag, classId, methodId, index);
    }

    protected static TaggedValue readTagged(Buffer buffer, int offset) {
        byte tag = buffer.getBytes()[offset];
        int width;
        switch (tag) {
            case 'B': case 'Z': width = 1; break;
            case 'C': case 'S': width = 2; break;
            case 'I': case 'F': width = 4; break;
            case 'J': case 'D': width = 8; break;
            case 'V': width = 0; break;
            case 'L': case '[': case 's': case 't': case 'g': case 'l': case 'c': width = objectIdSize; break;
            default: throw new IllegalArgumentException("unknown value tag " + tag);
        }
        return new TaggedValue(tag, readNumber(buffer, offset + 1, width), 1 + width);
    }

    protected static TaggedValue readTaggedValue(Buffer buffer, int offset) {
        return readTagged(buffer, offset);
    }

    /** JDWP invoke options: bit 0x1 INVOKE_SINGLE_THREADED, bit 0x2 INVOKE_NONVIRTUAL. */
    protected static String describeOptions(int options) {
        String s = ((options & 1) != 0 ? "INVOKE_SINGLE_THREADED " : "") + ((options & 2) != 0 ? "INVOKE_NONVIRTUAL" : "");
        return s.isEmpty() ? "NONE" : s.trim();
    }
}
