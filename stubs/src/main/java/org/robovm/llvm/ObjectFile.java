// Stand-in for the compiler host's native LLVM binding (not the real one): only what the project calls.
package org.robovm.llvm;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * An object file's symbols and sections. The host reads them through native LLVM; this stand-in reads
 * little-endian Mach-O files (32 and 64 bit) itself. Mach-O symbols have no size: a symbol reaches to the
 * next symbol of its section, or to the section's end.
 */
public class ObjectFile {
    private final List<Symbol> symbols;
    private final List<SectionIterator.Section> sections;

    public ObjectFile(List<Symbol> symbols, List<SectionIterator.Section> sections) {
        this.symbols = symbols;
        this.sections = sections;
    }

    public static ObjectFile load(File file) {
        try {
            return read(ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN));
        } catch (IOException | RuntimeException e) {
            throw new IllegalArgumentException("Failed to read the Mach-O file " + file + ": " + e, e);
        }
    }

    private static ObjectFile read(ByteBuffer b) {
        int magic = b.getInt(0);
        if (magic != 0xfeedface && magic != 0xfeedfacf) {
            throw new IllegalArgumentException("not a little-endian Mach-O file");
        }
        boolean is64 = magic == 0xfeedfacf;
        int ncmds = b.getInt(16);
        int pos = is64 ? 32 : 28;
        List<SectionIterator.Section> sections = new ArrayList<>();
        List<long[]> sectionRanges = new ArrayList<>();
        int symoff = 0, nsyms = 0, stroff = 0;
        for (int c = 0; c < ncmds; c++) {
            int cmd = b.getInt(pos), cmdsize = b.getInt(pos + 4);
            if (cmd == 0x1 || cmd == 0x19) { // LC_SEGMENT, LC_SEGMENT_64
                int nsects = b.getInt(pos + (is64 ? 64 : 48));
                int s = pos + (is64 ? 72 : 56);
                for (int i = 0; i < nsects; i++, s += is64 ? 80 : 68) {
                    long addr = is64 ? b.getLong(s + 32) : b.getInt(s + 32) & 0xffffffffL;
                    long size = is64 ? b.getLong(s + 40) : b.getInt(s + 36) & 0xffffffffL;
                    int offset = b.getInt(s + (is64 ? 48 : 40));
                    int type = b.getInt(s + (is64 ? 64 : 56)) & 0xff;
                    byte[] contents = new byte[(int) size];
                    if (type != 0x1 && type != 0xc) { // S_ZEROFILL, S_GB_ZEROFILL have no file contents
                        b.get(offset, contents);
                    }
                    sections.add(new SectionIterator.Section(cString(b, s, 16), addr, contents));
                    sectionRanges.add(new long[] {addr, addr + size});
                }
            } else if (cmd == 0x2) { // LC_SYMTAB
                symoff = b.getInt(pos + 8);
                nsyms = b.getInt(pos + 12);
                stroff = b.getInt(pos + 16);
            }
            pos += cmdsize;
        }
        // defined symbols in a section (N_SECT, no stabs), by address
        List<Object[]> defined = new ArrayList<>();
        for (int i = 0, n = symoff; i < nsyms; i++, n += is64 ? 16 : 12) {
            int type = b.get(n + 4) & 0xff, sect = b.get(n + 5) & 0xff;
            // Only defined, non-debug symbols inside a section are kept. Undefined and stab
            // entries never reach getSymbols(), unlike LLVM's symbol list, which also lists
            // undefined symbols.
            if ((type & 0xe0) == 0 && (type & 0x0e) == 0xe && sect > 0) {
                long value = is64 ? b.getLong(n + 8) : b.getInt(n + 8) & 0xffffffffL;
                defined.add(new Object[] {cString(b, stroff + b.getInt(n), Integer.MAX_VALUE), value, sect});
            }
        }
        defined.sort((x, y) -> Long.compare((Long) x[1], (Long) y[1]));
        List<Symbol> symbols = new ArrayList<>();
        for (int i = 0; i < defined.size(); i++) {
            long addr = (Long) defined.get(i)[1];
            int sect = (Integer) defined.get(i)[2];
            long end = sectionRanges.get(sect - 1)[1];
            for (int j = i + 1; j < defined.size(); j++) {
                if ((Integer) defined.get(j)[2] == sect && (Long) defined.get(j)[1] > addr) {
                    end = Math.min(end, (Long) defined.get(j)[1]);
                    break;
                }
            }
            symbols.add(new Symbol((String) defined.get(i)[0], addr, end - addr));
        }
        return new ObjectFile(symbols, sections);
    }

    private static String cString(ByteBuffer b, int at, int max) {
        int end = at;
        while (end - at < max && end < b.limit() && b.get(end) != 0) {
            end++;
        }
        byte[] bytes = new byte[end - at];
        b.get(at, bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    public List<Symbol> getSymbols() {
        return symbols;
    }

    public SectionIterator getSectionIterator() {
        return new SectionIterator(sections);
    }
}
