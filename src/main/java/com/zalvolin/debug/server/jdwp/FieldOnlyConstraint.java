/*
 * A constraint pairing two long ids, declaring and fieldID. Both getters are private, so outside
 * code reads neither value and the pair is visible only through toString, which prints both.
 */
package com.zalvolin.debug.server.jdwp;

public final class FieldOnlyConstraint extends Constraint {
    private final long declaring;
    private final long fieldID;

    public FieldOnlyConstraint(long declaring, long fieldID) {
        this.declaring = declaring;
        this.fieldID = fieldID;
    }

    private long getDeclaring() {
        return declaring;
    }

    private long getFieldId() {
        return fieldID;
    }

    @Override
    public final String toString() {
        return "FieldOnlyConstraint [declaring=" + declaring + ", fieldID=" + fieldID + "]";
    }
}
