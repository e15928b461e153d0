/*
 * Holds the debug description of one local variable or method argument (name, type descriptor,
 * line range, local index, and a base register plus byte offset) and stores it as one
 * comma-separated text line. writeTo and read are inverses. writeTo emits eight fields in a fixed
 * order and read parses them back in that same order, so a change to one must be mirrored in the
 * other. Name, descriptor, lines, index and argument flag are fixed at construction, while
 * register and offset can be changed later through their setters.
 */
package com.zalvolin.debug.compiler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

/**
 * Represents a local variable or method argument together with debug
 * information.
 */
public final class LocalVariableInfo {

    /**
     * The name of the local variable.
     */
    private final String name;
    /**
     * The type descriptor of the local variable.
     */
    private final String typeDescriptor;
    /**
     * The line number on which this local variable starts.
     */
    private final int startLine;
    /**
     * The line number on which this local variable ends.
     */
    private final int endLine;
    /**
     * The local index of this local variable or method argument.
     */
    private final int index;
    /**
     * A flag indicating if this local variable is a method argument.
     */
    private final boolean isArg;
    /**
     * The base register for this local variable.
     */
    private String baseRegister;
    /**
     * The offset in bytes from the base register.
     */
    private int offset;

    /**
     * Creates a new {@link LocalVariableInfo}.
     * 
     * @param name the local variable's name
     * @param typeDescriptor the type descriptor of the local variable
     * @param startLine the line number on which this local variable starts
     * @param endLine the line number on which this local variable ends
     * @param index the local index of this local variable or method argument
     * @param baseRegister the base register for this local variable
     * @param offset the offset in bytes from the base register
     * @param isArg a flag indicating if this local variable is a method
     *            argument
     */
    public LocalVariableInfo(String name, String typeDescriptor, int startLine, int endLine, int index, String baseRegister, 
            int offset, boolean isArg) {
        // Values are stored as given with no checks, so a null name, descriptor or register is
        // accepted and handled later by writeTo, toString, hashCode and equals.
        this.name = name;
        this.typeDescriptor = typeDescriptor;
        this.startLine = startLine;
        this.endLine = endLine;
        this.index = index;
        this.baseRegister = baseRegister;
        this.offset = offset;
        this.isArg = isArg;
    }

    /**
     * Returns the local variable's name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns the type descriptor of the local variable.
     */
    public final String getTypeDescriptor() {
        return typeDescriptor;
    }

    /**
     * The line number on which this local variable starts.
     */
    public final int getStartLine() {
        return startLine;
    }

    /**
     * The line number on which this local variable ends.
     */
    public final int getEndLine() {
        return endLine;
    }

    /**
     * The local index of this local variable or method argument.
     */
    public final int getIndex() {
        return index;
    }

    /**
     * A flag indicating if this local variable is a method argument.
     */
    public final boolean isArg() {
        return isArg;
    }

    /**
     * The base register for this local variable.
     */
    public final String getBaseRegister() {
        return baseRegister;
    }

    /**
     * Returns the offset in bytes from the base register for this local
     * variable.
     */
    public final int getOffset() {
        return offset;
    }

    /**
     * Writes this {@link LocalVariableInfo} as a comma separated line to the
     * {@link Writer}.
     * 
     * @param writer the {@link Writer}
     */
    public final void writeTo(Writer writer) {
        try {
            writer.write(name + "," + typeDescriptor + "," + startLine + "," + endLine 
                    + "," + index + "," + (baseRegister == null ? "" : baseRegister) 
                    + "," + offset + "," + isArg + "\n");
        } catch (IOException e) {
            // rethrow lets the IOException leave unchanged even though writeTo declares no checked
            // exception.
            throw rethrow(e);
        }
    }

    /**
     * Reads a {@link LocalVariableInfo} entry from a comma separated line and
     * returns it.
     * 
     * @param reader the {@link BufferedReader}
     * @return the read {@link LocalVariableInfo}
     */
    public static LocalVariableInfo read(BufferedReader reader) {
        try {
            // Each call consumes exactly one line, and at end of stream readLine returns null so
            // this throws NullPointerException. An empty register field comes back as an empty
            // string, not null, because split drops only trailing empty fields and the register is
            // followed by offset and isArg.
            String[] params = reader.readLine().split(",");
            // Indices must follow the order of writeTo. Fewer than eight fields throws
            // ArrayIndexOutOfBoundsException and a non-numeric number field throws
            // NumberFormatException, while any isArg text other than "true" (ignoring case) reads
            // as false.
            return new LocalVariableInfo(params[0], params[1], Integer.parseInt(params[2]),
                    Integer.parseInt(params[3]), Integer.parseInt(params[4]), 
                            params[5],
                    Integer.parseInt(params[6]),  
                    Boolean.parseBoolean(params[7]));
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    @Override
    public final String toString() {
        return "Variable [" + "name=" + name + ", typeDescriptor=" + typeDescriptor + ", startLine="
                + startLine + ", endLine=" + endLine + ", index=" + index + ", isArg=" + isArg 
                + ", baseRegister=" + baseRegister + ", offset=" + offset + "]";
    }

    @Override
    public final int hashCode() {
        // Mixes every field in with the usual multiply-by-31 scheme, and 1231 and 1237 are the
        // values Boolean.hashCode gives for true and false.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((baseRegister == null) ? 0 : baseRegister.hashCode());
        result = prime * result + endLine;
        result = prime * result + index;
        result = prime * result + (isArg ? 1231 : 1237);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + offset;
        result = prime * result + startLine;
        result = prime * result + ((typeDescriptor == null) ? 0 : typeDescriptor.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LocalVariableInfo other = (LocalVariableInfo) obj;
        // A null register matches an empty register, on either side. So an entry whose null
        // register was written and read back as "" still equals the original.
        if (baseRegister == null) {
            if (other.baseRegister != null) {
                // If one is an empty string, then meh, otherwise, no equality.
                if (!other.baseRegister.isEmpty()) return false;
            }
        } else if (!baseRegister.equals(other.baseRegister) && !(baseRegister.isEmpty() && other.baseRegister == null)) {
            return false;
        }
        if (endLine != other.endLine) {
            return false;
        }
        if (index != other.index) {
            return false;
        }
        if (isArg != other.isArg) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (offset != other.offset) {
            return false;
        }
        if (startLine != other.startLine) {
            return false;
        }
        if (typeDescriptor == null) {
            if (other.typeDescriptor != null) {
                return false;
            }
        } else if (!typeDescriptor.equals(other.typeDescriptor)) {
            return false;
        }
        return true;
    }

    public final void setBaseRegister(String baseRegister) {
        this.baseRegister = baseRegister;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original exception object is thrown as is.
        // The RuntimeException return type lets callers write "throw rethrow(e)" so the compiler
        // sees that branch end, and T is inferred as an unchecked type there, so no throws clause
        // is needed.
        throw (T) thrown;
    }
}
