// Stand-in for the JDWP analyzer library's id types (not served): common base of the ids a Label can carry.
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids;

public abstract class Id {
    private final long value;

    protected Id(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + value;
    }
}
