// Stand-in for the JDWP analyzer library's field id (not served): a field id within its declaring type.
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids;

public final class FieldId extends Id {
    private final long refTypeId;

    private FieldId(long refTypeId, long value) {
        super(value);
        this.refTypeId = refTypeId;
    }

    public static FieldId of(long refTypeId, long fieldId) {
        return new FieldId(refTypeId, fieldId);
    }

    @Override
    public String toString() {
        return super.toString() + " of ReferenceTypeId " + refTypeId;
    }
}
