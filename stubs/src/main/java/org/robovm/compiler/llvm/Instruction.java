// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An instruction; the compiler attaches the soot objects it was made from (units, locals). */
public abstract class Instruction {
    private final List<Object> attachments = new ArrayList<>();
    private final List<Metadata> metadata = new ArrayList<>();

    public void attach(Object o) {
        attachments.add(o);
    }

    public <T> T getAttachment(Class<T> type) {
        for (Object o : attachments) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        return null;
    }

    public Collection<Object> getAttachments() {
        return attachments;
    }

    public Instruction addMetadata(Metadata md) {
        metadata.add(md);
        return this;
    }

    /** The instruction text without its metadata. */
    protected abstract String text();

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(text());
        for (Metadata md : metadata) {
            sb.append(", ").append(md);
        }
        return sb.toString();
    }
}
