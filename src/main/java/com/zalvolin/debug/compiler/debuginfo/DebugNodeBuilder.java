/*
 * Accumulates a tag and a run of fields into one metadata string: the constructor writes the tag
 * in hex, each append method adds a separator and one value, and toString wraps the whole in
 * !"...". The append methods return this, so callers chain them in the exact field order the node
 * needs; toString does not reset the buffer, so later appends extend it.
 */
package com.zalvolin.debug.compiler.debuginfo;

import org.robovm.compiler.llvm.Metadata;

/**
 * Helps to construct special debug metadata nodes of String \0 number entries
 */
public final class DebugNodeBuilder extends Metadata {
    private final StringBuilder sb;

    /**
     * The tag is written as lowercase hex with a 0x prefix, so 36 gives "0x24" and 257 gives
     * "0x101".
     */
    public DebugNodeBuilder(final int tag) {
        this.sb = new StringBuilder();
        sb.append(new StringBuilder("0x").append(Integer.toHexString(tag)).toString());
    }
    
    public final DebugNodeBuilder appendUnsigned(final int value) {
        // The Java literal is a backslash followed by two zeros, three text characters rather than
        // a NUL byte.
        sb.append("\\00");
        // Widening and masking with 0xffffffffL prints the int as unsigned, so -1 becomes
        // 4294967295.
        sb.append(((long)value) & 0xffffffffL);
        return this;
    }
    
    public final DebugNodeBuilder appendLong(final long value) {
        sb.append("\\00");
        sb.append(formatLong(value, 10));
        return this;
    }
    
    public final DebugNodeBuilder appendBoolean(final boolean value) {
        sb.append("\\00");
        sb.append(value ? '1' : '0');
        return this;
    }
    
    public final DebugNodeBuilder appendString(final String str) {
        sb.append("\\00");
        sb.append(str);
        return this;
    }    
    
    @Override
    public final String toString() {
        // For example, new DebugNodeBuilder(36).appendString("int") renders as !"0x24\00int".
        return new StringBuilder("!\"").append(sb.toString()).append("\"").toString();
    } 
    
    /**
     * Fills digits from the right end of a 64-character buffer; zero is returned up front because
     * neither loop would emit a digit for it.
     */
    private static String formatLong(long longInt, int radix) {
        if (longInt == 0) {
            return "0";
        }

        char[] buf = new char[64];
        int bufPos = buf.length;
        // A negative value is split into its high half, taken with an unsigned shift, and its low
        // half, and both are divided by the radix together, so no minus sign is ever written.
        if (longInt < 0) {
            long factor = radix;
            long top = (longInt >>> 32);
            long bot = (longInt & 0xFFFFFFFFL) + ((top % factor) << 32);
            top = top / factor;
            while (bot > 0 || top > 0) {
                long div = bot / factor + (top % factor << 32);
                top = top / factor;
                long rem = bot % factor;
                buf[--bufPos] = Character.forDigit((int) rem, radix);
                bot = div;
            }
        } else {
            // For 42 this yields digit 2, then 4, leaving "42" at the buffer's tail.
            while (longInt > 0) {
                long digit = longInt % radix;
                buf[--bufPos] = Character.forDigit((int) digit, radix);
                longInt = longInt / radix;
            }
        }

        return new String(buf, bufPos, buf.length - bufPos);
    }     
}
