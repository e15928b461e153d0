/*
 * Abstract typed value from the debugged process whose subclasses supply the type and the raw
 * accessors that everything here builds on. getData boxes the value by its type: pointers become a
 * Long and Unknown becomes null. Two private helpers render the value as a C literal, one with a
 * leading cast to the type's C name. readObject turns Object and Array values into VmObject views
 * through the registry, and readString follows a java/lang/String's value, offset and count fields
 * to rebuild its text.
 */
package com.zalvolin.debug.server.thread;

import com.zalvolin.debug.server.DebugLog;
import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.classinfo.ClassInfoRegistry;
import com.zalvolin.debug.server.memory.MemoryAccess;

public abstract class Value {
    
    /**
     * Tag passed to DebugLog when readObject fails.
     */
    private static final String logTag = "Value";
    /**
     * Handed to VmObject.read when a pointer value is followed; subclasses supply it through the
     * constructor.
     */
    protected final MemoryAccess memory;
    
    protected Value(MemoryAccess memory) {
        this.memory = memory;
    }

    public abstract ValueType getType();

    public abstract boolean getBoolean();

    public abstract byte getByte();

    public abstract char getChar();

    public abstract short getShort();

    public abstract int getInt();

    public abstract long getLong();

    public abstract float getFloat();

    public abstract double getDouble();

    public abstract long getPointer();

    /**
     * Same text as toCLiteral, prefixed with the type's C name in parentheses, e.g. a Long 5 gives
     * that cast followed by 5LL; Void still throws even though the cast was already appended.
     */
    private String toCastedCLiteral() {
        StringBuilder buf = new StringBuilder();
        buf.append("(").append(getType().getCName()).append(")");
        if (getType() == ValueType.Void) {
            throw new IllegalStateException("Cannot get the C value for a void");
        }
        if (getType().isPrimitive()) {
            switch (getType()) {
            case Boolean:
                // True and false are written as 1 and 0.
                buf.append(getBoolean() ? "1" : "0");
                break;
            case Char:
                // Chars are emitted as their numeric code, e.g. 'A' gives 65, so no quoting or
                // escaping is needed.
                buf.append((int) getChar());
                break;
            case Long:
                // The LL suffix keeps values beyond int range typed as long long.
                buf.append(getLong()).append("LL");
                break;
            case Float:
                float f = getFloat();
                // NaN and infinities have no literal form, so they are written as divisions that
                // produce them when evaluated.
                if (Float.isNaN(f)) {
                    buf.append("(0.0f/0.0f)");
                } else if (Float.isInfinite(f)) {
                    if (f < 0) {
                        buf.append("(-1.0f/0.0f)");
                    } else {
                        buf.append("(1.0f/0.0f)");
                    }
                } else {
                    // Hex form keeps every bit of the value exactly, e.g. 1.0f gives 0x1.0p0.
                    buf.append(Float.toHexString(f));
                }
                break;
            case Double:
                double d = getDouble();
                if (Double.isNaN(d)) {
                    buf.append("(0.0/0.0)");
                } else if (Double.isInfinite(d)) {
                    if (d < 0) {
                        buf.append("(-1.0/0.0)");
                    } else {
                        buf.append("(1.0/0.0)");
                    }
                } else {
                    buf.append(Double.toHexString(d));
                }
                break;
            default:
                // Byte, Short and Int reach this branch and print their boxed decimal value.
                buf.append(getData().toString());
            }
        } else {
            // Unknown has no pointer to show and becomes 0; other references print their address
            // in hex, e.g. 4096 gives 0x1000.
            if (getType() == ValueType.Unknown) {
                buf.append("0");
            } else {
                buf.append("0x").append(Long.toHexString(getPointer()));
            }
        }
        return buf.toString();
    }

    /**
     * Yields the same text as toCastedCLiteral without the leading cast.
     */
    private String toCLiteral() {
        if (getType() == ValueType.Void) {
            throw new IllegalStateException("Cannot get the C value for a void");
        }
        if (getType().isPrimitive()) {
            switch (getType()) {
            case Boolean:
                return getBoolean() ? "1" : "0";
            case Char:
                return "" + (int) getChar();
            case Long:
                return getLong() + "LL";
            case Float:
                float f = getFloat();
                if (Float.isNaN(f)) {
                    return "(0.0f/0.0f)";
                } else if (Float.isInfinite(f)) {
                    if (f < 0) {
                        return "(-1.0f/0.0f)";
                    } else {
                        return "(1.0f/0.0f)";
                    }
                } else {
                    return Float.toHexString(f);
                }
            case Double:
                double d = getDouble();
                if (Double.isNaN(d)) {
                    return "(0.0/0.0)";
                } else if (Double.isInfinite(d)) {
                    if (d < 0) {
                        return "(-1.0/0.0)";
                    } else {
                        return "(1.0/0.0)";
                    }
                } else {
                    return Double.toHexString(d);
                }
            default:
                return getData().toString();
            }
        } else {
            if (getType() == ValueType.Unknown) {
                return "0";
            } else {
                return "0x" + Long.toHexString(getPointer());
            }
        }
    }

    /**
     * Any type that is not Void, a primitive or Unknown is treated as a reference and its pointer
     * is boxed as a Long.
     */
    public final Object getData() {
        if (getType() == ValueType.Void) {
            throw new IllegalStateException("Cannot get the data for a void");
        }
        if (getType() == ValueType.Boolean) {
            return (Boolean) getBoolean();
        } else if (getType() == ValueType.Byte) {
            return (Byte) getByte();
        } else if (getType() == ValueType.Char) {
            return (Character) getChar();
        } else if (getType() == ValueType.Short) {
            return (Short) getShort();
        } else if (getType() == ValueType.Int) {
            return (Integer) getInt();
        } else if (getType() == ValueType.Long) {
            return (Long) getLong();
        } else if (getType() == ValueType.Float) {
            return (Float) getFloat();
        } else if (getType() == ValueType.Double) {
            return (Double) getDouble();
        } else if (getType() == ValueType.Unknown) {
            return null;
        } else {
            return (Long) getPointer();
        }
    }
    
    /**
     * A DebuggerException from the memory read is logged and turned into null, so null means
     * either a zero pointer or a failed read.
     */
    public VmObject readObject(ClassInfoRegistry registry) {
        if (getType() != ValueType.Object && getType() != ValueType.Array) {
            throw new DebuggerException("Not an object or array but a " + getType());
        }
        try {
            return VmObject.read(registry, memory, getPointer());
        } catch (DebuggerException e) {
            DebugLog.log(logTag, "Couldn't read object from memory");
            DebugLog.log(logTag, e);
            return null;
        }
    }
    
    /**
     * Same as readString with full false: at most 100 characters, followed by "..." when cut.
     */
    public final String readTruncatedString(ClassInfoRegistry registry) {
        return readString(registry, false);
    }

    public final String readString(ClassInfoRegistry registry, boolean full) {
        VmObject string = readObject(registry);
        if (string == null) {
            return null;
        }

        if (!string.getTypeName().equals("java/lang/String")) {
            throw new DebuggerException("value is not a Java String");
        }

        // The backing char array may hold more than this string, so only count chars starting at
        // offset are read.
        VmObject chars = string.getField("value").readObject(registry);
        int offset = string.getField("offset").getInt();
        int length = string.getField("count").getInt();
        
        boolean truncated = false;
        // Example: count 250 with full false reads 100 chars and appends "...", while count 100 is
        // kept whole with no marker.
        if (!full && length > 100) {
            length = 100;
            truncated = true;
        }

        StringBuffer sb = new StringBuffer();
        for (Value v : chars.getElements(offset, length)) {
            char c = v.getChar();
            // Newlines become the two characters backslash and n, so the result stays on one line.
            if (c == '\n') {
                sb.append("\\n");
            } else {
                sb.append(c);
            }
        }

        if (truncated) {
            sb.append("...");
        }

        return sb.toString();
    }
}
