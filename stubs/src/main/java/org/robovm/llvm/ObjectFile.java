// Stand-in for the compiler host's native LLVM binding (not the real one): only what the project calls.
package org.robovm.llvm;

import java.io.File;
import java.util.List;

/**
 * An object file's symbols and sections. The host reads them through native LLVM, which this stand-in
 * does not have: load() refuses.
 */
public class ObjectFile {
    private final List<Symbol> symbols;
    private final List<SectionIterator.Section> sections;

    public ObjectFile(List<Symbol> symbols, List<SectionIterator.Section> sections) {
        this.symbols = symbols;
        this.sections = sections;
    }

    public static ObjectFile load(File file) {
        throw new UnsupportedOperationException("Reading " + file + " needs the host's native LLVM");
    }

    public List<Symbol> getSymbols() {
        return symbols;
    }

    public SectionIterator getSectionIterator() {
        return new SectionIterator(sections);
    }
}
