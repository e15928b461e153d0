// Stand-in for the JDWP analyzer library's node value (not served): a raw value and an optional display name.
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model;

public final class NodeValue {
    private final Object value;
    private final String description;

    public NodeValue(Object value) {
        this(value, null);
    }

    public NodeValue(Object value, String description) {
        this.value = value;
        this.description = description;
    }

    @Override
    public String toString() {
        return description == null ? String.valueOf(value) : value + " (" + description + ")";
    }
}
