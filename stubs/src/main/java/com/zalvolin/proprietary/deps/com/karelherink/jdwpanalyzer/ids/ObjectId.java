// Stand-in for the JDWP analyzer library's object id (not served).
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids;

public final class ObjectId extends Id {
    private ObjectId(long value) {
        super(value);
    }

    public static ObjectId of(long value) {
        return new ObjectId(value);
    }

    public static ObjectId valueOf(long value) {
        return of(value);
    }

    public static ObjectId forId(long value) {
        return of(value);
    }
}
