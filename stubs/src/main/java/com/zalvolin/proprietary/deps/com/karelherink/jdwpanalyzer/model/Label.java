// Stand-in for the JDWP analyzer library's node label (not served): a text, and the id the node's value stands for, if any.
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.ids.Id;

public final class Label {
    private final String text;
    private final Id id;

    public Label(String text) {
        this(text, null);
    }

    public Label(String text, Id id) {
        this.text = text;
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public Id getId() {
        return id;
    }

    @Override
    public String toString() {
        return id == null ? text : text + " [" + id + "]";
    }
}
