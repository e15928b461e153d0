// Stand-in for the JDWP analyzer library's reference type id (not served).
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids;

public final class ReferenceTypeId extends Id {
    private ReferenceTypeId(long value) {
        super(value);
    }

    public static ReferenceTypeId of(long value) {
        return new ReferenceTypeId(value);
    }

    public static ReferenceTypeId forId(long value) {
        return of(value);
    }
}
