/*
 * Collects bit masks and values for access flags, plus static tests for a few standard Java access
 * bits. The ACC_ constants carry the JVM class-file access-flag values, and the other constants
 * lay out further bit fields and small value sets next to them. The test methods use the ACC_
 * constants as masks, and each returns true when its bit is set.
 */
package com.zalvolin.debug.server.classinfo;

/**
 * Flag masks and values, and tests for access flags.
 */
public final class AccessFlags {
    /**
     * The low 16 bits hold the standard access flags; the fields below occupy bits above them.
     */
    private static int ACCESS_MASK = 0xFFFF;
    /**
     * 0x70000 covers bits 16 to 18, so KIND_1 to KIND_4 are the values 1 to 4 shifted left by 16.
     */
    private static int KIND_MASK = 0x70000;
    private static int KIND_0 = 0;
    private static int KIND_1 = 0x10000;
    private static int KIND_2 = 0x20000;
    private static int KIND_3 = 0x30000;
    private static int KIND_4 = 0x40000;
    /**
     * Single bits 20, 21 and 22, outside both masks above.
     */
    private static int FLAG_BIT_20 = 0x100000;
    private static int FLAG_BIT_21 = 0x200000;
    private static int FLAG_BIT_22 = 0x400000;
    /**
     * A two-bit field at bits 28 and 29; HIGH_KIND_1 to HIGH_KIND_3 are 1 to 3 shifted left by 28.
     */
    private static int HIGH_KIND_MASK = 0x30000000;
    private static int HIGH_KIND_0 = 0;
    private static int HIGH_KIND_1 = 0x10000000;
    private static int HIGH_KIND_2 = 0x20000000;
    private static int HIGH_KIND_3 = 0x30000000;
    private static int ACC_PUBLIC = 0x0001;
    private static int ACC_PRIVATE = 0x0002;
    private static int ACC_PROTECTED = 0x0004;
    private static int ACC_STATIC = 0x0008;
    private static int ACC_FINAL = 0x0010;
    /**
     * Some ACC_ values share a bit, as in the class-file format: 0x0020 is SUPER or SYNCHRONIZED,
     * 0x0040 is VOLATILE or BRIDGE, and 0x0080 is TRANSIENT or VARARGS. Which meaning applies
     * depends only on whether the flags belong to a class, a field or a method.
     */
    private static int ACC_SUPER = 0x0020;
    private static int ACC_SYNCHRONIZED = 0x0020;
    private static int ACC_VOLATILE = 0x0040;
    private static int ACC_BRIDGE = 0x0040;
    private static int ACC_TRANSIENT = 0x0080;
    private static int ACC_VARARGS = 0x0080;
    private static int ACC_NATIVE = 0x0100;
    private static int ACC_INTERFACE = 0x0200;
    private static int ACC_ABSTRACT = 0x0400;
    private static int ACC_STRICT = 0x0800;
    private static int ACC_SYNTHETIC = 0x1000;
    private static int ACC_ANNOTATION = 0x2000;
    private static int ACC_ENUM = 0x4000;
    private static int ORDINAL_1 = 1;
    private static int ORDINAL_2 = 2;
    private static int ORDINAL_3 = 3;
    private static int ORDINAL_4 = 4;
    private static int ORDINAL_5 = 5;
    private static int ORDINAL_6 = 6;
    private static int ORDINAL_7 = 7;
    private static int ORDINAL_8 = 8;
    private static int ORDINAL_9 = 9;
    private static int BIT_FLAG_0 = 1;
    private static int BIT_FLAG_1 = 2;
    private static int BIT_FLAG_2 = 4;
    private static int BIT_FLAG_3 = 8;
    private static int BIT_FLAG_4 = 16;
    private static int BIT_FLAG_5 = 32;
    private static int BIT_FLAG_6 = 64;
    private static int BIT_FLAG_7 = 128;
    private static int BIT_FLAG_8 = 256;
    private static int BIT_FLAG_9 = 512;
    private static int BIT_FLAG_10 = 1024;
    private static int TWO_BIT_VALUE_0 = 0;
    private static int TWO_BIT_VALUE_1 = 1;
    private static int TWO_BIT_VALUE_2 = 2;
    private static int TWO_BIT_VALUE_3 = 3;
    /**
     * Selects the low two bits, whose possible values are TWO_BIT_VALUE_0 to TWO_BIT_VALUE_3.
     */
    private static int TWO_BIT_MASK = 3;
    private static int SECOND_KIND_1 = 1;
    private static int SECOND_KIND_2 = 2;
    private static int SECOND_KIND_3 = 3;
    private static int SECOND_FLAG_BIT_2 = 4;
    private static int SECOND_FLAG_BIT_3 = 8;
    private static int SECOND_FLAG_BIT_4 = 16;
    private static int SECOND_FLAG_BIT_5 = 32;
    private static int SECOND_FLAG_BIT_6 = 64;
    private static int SECOND_FLAG_BIT_7 = 128;
    private static int SECOND_FLAG_BIT_8 = 256;
    private static int SECOND_KIND_MASK = 3;
    private static int THIRD_KIND_1 = 1;
    private static int THIRD_KIND_2 = 2;
    private static int THIRD_KIND_3 = 3;
    private static int THIRD_FLAG_BIT_2 = 4;
    private static int THIRD_FLAG_BIT_3 = 8;
    private static int THIRD_FLAG_BIT_4 = 16;
    private static int THIRD_FLAG_BIT_5 = 32;
    private static int THIRD_FLAG_BIT_6 = 64;
    private static int THIRD_FLAG_BIT_7 = 128;
    private static int THIRD_FLAG_BIT_8 = 256;
    private static int THIRD_FLAG_BIT_9 = 512;
    private static int THIRD_FLAG_BIT_10 = 1024;
    private static int THIRD_FLAG_BIT_11 = 2048;
    private static int THIRD_FLAG_BIT_12 = 4096;
    private static int THIRD_FLAG_BIT_13 = 8192;
    private static int THIRD_FLAG_BIT_14 = 16384;
    private static int THIRD_ORDINAL_1 = 1;
    private static int THIRD_ORDINAL_2 = 2;
    private static int THIRD_ORDINAL_3 = 3;
    private static int THIRD_ORDINAL_4 = 4;
    private static int THIRD_ORDINAL_5 = 5;
    private static int THIRD_ORDINAL_6 = 6;
    private static int THIRD_ORDINAL_7 = 7;
    private static int THIRD_ORDINAL_8 = 8;

    public static boolean isInterface(int flags) {
        // Every mask here is below the sign bit, so > 0 is the same as a nonzero test. Example:
        // flags 0x0601 make both isInterface and isAbstract true.
        return (flags & ACC_INTERFACE) > 0;
    }
    public static boolean isAbstract(int flags) {
        return (flags & ACC_ABSTRACT) > 0;
    }
    public static boolean isSynchronized(int flags) {
        // 0x0020 is also ACC_SUPER, so this answer is meaningful only for method flags; class
        // flags with ACC_SUPER would also give true.
        return (flags & ACC_SYNCHRONIZED) > 0;
    }
    public static boolean isNative(int flags) {
        return (flags & ACC_NATIVE) > 0;
    }
    public static boolean isStatic(int flags) {
        return (flags & ACC_STATIC) > 0;
    }

}
