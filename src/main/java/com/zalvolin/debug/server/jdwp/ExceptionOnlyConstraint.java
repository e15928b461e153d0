/*
 * An exception constraint: the exception class id (0 for any) and whether caught and uncaught
 * exceptions are reported.
 */
package com.zalvolin.debug.server.jdwp;

public final class ExceptionOnlyConstraint extends Constraint {
    private final long classId;
    private final boolean caught;
    private final boolean uncaught;

    public ExceptionOnlyConstraint(long classId, boolean caught, boolean uncaught) {
        this.classId = classId;
        this.caught = caught;
        this.uncaught = uncaught;
    }

    public final long getClassId() {
        return classId;
    }

    public final boolean isCaught() {
        return caught;
    }

    public final boolean isUncaught() {
        return uncaught;
    }

    @Override
    public final String toString() {
        return "ExceptionOnlyConstraint [classId=" + classId + ", caught=" + caught + ", uncaught=" + uncaught + "]";
    }
}
