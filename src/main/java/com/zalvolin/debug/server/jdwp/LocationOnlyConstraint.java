/*
 * A location constraint: the type tag, class id, method id and line of one code location.
 */
package com.zalvolin.debug.server.jdwp;

/**
 * All four fields are final and the constructor stores them without checks, so an instance never
 * changes after it is built.
 */
public final class LocationOnlyConstraint extends Constraint {
    private final byte tag;
    private final long classId;
    private final long methodId;
    private final long line;

    public LocationOnlyConstraint(byte tag, long classId, long methodId, long line) {
        this.tag = tag;
        this.classId = classId;
        this.methodId = methodId;
        this.line = line;
    }

    public final byte getTag() {
        return tag;
    }

    public final long getClassId() {
        return classId;
    }

    public final long getMethodId() {
        return methodId;
    }

    public final long getLine() {
        return line;
    }

    @Override
    public final String toString() {
        // The byte tag is printed as a signed decimal, so a tag with its high bit set, such as
        // (byte) 0x80, prints as -128.
        return "LocationOnlyConstraint [tag=" + tag + ", classId=" + classId + ", methodId=" + methodId + ", line=" + line + "]";
    }
}
