// Stand-in for the JDWP analyzer library's method id (not served): a method id within its declaring type.
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids;

public final class MethodId extends Id {
    private final long refTypeId;

    private MethodId(long refTypeId, long value) {
        super(value);
        this.refTypeId = refTypeId;
    }

    public static MethodId of(long refTypeId, long methodId) {
        return new MethodId(refTypeId, methodId);
    }

    public static MethodId forId(long refTypeId, long methodId) {
        return of(refTypeId, methodId);
    }

    @Override
    public String toString() {
        return super.toString() + " of ReferenceTypeId " + refTypeId;
    }
}
