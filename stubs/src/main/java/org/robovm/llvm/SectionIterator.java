// Stand-in for the compiler host's native LLVM binding (not the real one): only what the project calls.
package org.robovm.llvm;

import java.util.List;

/** Walks the sections of an object file: hasNext()/next(), and the current section's name, size, address, bytes. */
public class SectionIterator {
    /** One section: name, address and contents. */
    public static class Section {
        final String name;
        final long address;
        final byte[] contents;

        public Section(String name, long address, byte[] contents) {
            this.name = name;
            this.address = address;
            this.contents = contents;
        }
    }

    private final List<Section> sections;
    private int index;

    public SectionIterator(List<Section> sections) {
        this.sections = sections;
    }

    public boolean hasNext() {
        return index < sections.size();
    }

    public void next() {
        index++;
    }

    public String getName() {
        return sections.get(index).name;
    }

    public long getSize() {
        return sections.get(index).contents.length;
    }

    public long getAddress() {
        return sections.get(index).address;
    }

    public void copyContents(byte[] dest) {
        System.arraycopy(sections.get(index).contents, 0, dest, 0, dest.length);
    }
}
