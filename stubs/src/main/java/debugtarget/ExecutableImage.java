// Stand-in for the executable a compiler host links for the app: a Mach-O x86_64 image with class tables, symbols and breakpoint tables, plus the .dbg files (debug target).
package debugtarget;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out the app's classes as the runtime keeps them (class-info records reached through the
 * _bcBootClassesHash/_bcClassesHash tables, C strings, one code range and one breakpoint table
 * per method) and writes them as a Mach-O file that nm and otool read.
 */
final class ExecutableImage {
    static final long BASE = 0x100000000L;
    static final String BASE_SYMBOL = "_robovmBaseSymbol";
    /** Array classes the image has array_ symbols for. */
    static final String[] ARRAYS = {"[I", "[C", "[Ljava/lang/String;", "[Ljava/lang/Object;"};

    /** One section; its bytes start at {@code addr} in the file's address space. */
    static final class Sec {
        final String seg, name;
        final long addr;
        final int fileOffset, flags;
        final byte[] bytes;
        int used;

        Sec(String seg, String name, long addr, int capacity, int flags) {
            this.seg = seg;
            this.name = name;
            this.addr = addr;
            this.fileOffset = (int) (addr - BASE);
            this.bytes = new byte[capacity];
            this.flags = flags;
        }

        long alloc(int size, int align) {
            used = DemoApp.align(used, align);
            long a = addr + used;
            used += size;
            if (used > bytes.length) {
                throw new IllegalStateException(name + " is full");
            }
            return a;
        }

        void put(long a, long value, int size) {
            for (int i = 0; i < size; i++) {
                bytes[(int) (a - addr) + i] = (byte) (value >>> (8 * i));
            }
        }
    }

    final Sec text = new Sec("__TEXT", "__text", BASE + 0x1000, 0x1000, 0x80000400);
    final Sec cnst = new Sec("__TEXT", "__const", BASE + 0x2000, 0x2000, 0);
    final Sec data = new Sec("__DATA", "__data", BASE + 0x4000, 0x4000, 0);
    private final Sec[] sections = {text, cnst, data};
    /** Symbol name to {address, section number}. */
    final Map<String, long[]> symbols = new LinkedHashMap<>();
    private final Map<String, Long> strings = new HashMap<>();

    ExecutableImage(DemoApp app) {
        symbol(BASE_SYMBOL, text, text.alloc(16, 16));
        for (DemoApp.Cls c : app.classes) {
            for (DemoApp.Mth m : c.methods) {
                // Each source line gets a 4-byte slot of zero bytes, and the method ends with a
                // single ret byte, where a compiled method holds real instructions of varying
                // length per line; Frame.pc depends on this fixed 4-byte spacing to map a line to
                // an address.
                m.size = 4 * Math.max(1, m.lines.length) + 4;
                m.impl = symbol("_" + m.symbol(), text, text.alloc(m.size, 16));
                text.put(m.impl + m.size - 1, 0xc3, 1); // ret
                m.linetable = cnst.alloc(4 + 4 * m.lines.length, 4);
                cnst.put(m.linetable, m.lines.length, 4);
                for (int i = 0; i < m.lines.length; i++) {
                    cnst.put(m.linetable + 4 + 4 * i, m.lines[i], 4);
                }
                if (m.lines.length > 0) {
                    int span = m.lines[m.lines.length - 1] - m.lines[0];
                    m.bptable = symbol("_" + m.symbol() + "[bptable]", data, data.alloc((span >> 3) + 1, 1));
                }
            }
        }
        for (String p : DemoApp.primitives()) {
            symbol("_prim_" + p, data, data.alloc(8, 8));
        }
        for (String a : ARRAYS) {
            symbol("_array_" + a, data, data.alloc(8, 8));
        }
        symbol("_systemClassLoader", data, data.alloc(8, 8));
        for (DemoApp.Cls c : app.classes) {
            c.record = data.alloc(recordSize(c), 8);
        }
        for (DemoApp.Cls c : app.classes) {
            writeRecord(c);
        }
        List<DemoApp.Cls> boot = new ArrayList<>(), user = new ArrayList<>();
        for (DemoApp.Cls c : app.classes) {
            (c.boot ? boot : user).add(c);
        }
        hashTable("_bcBootClassesHash", boot);
        hashTable("_bcClassesHash", user);
    }

    private long symbol(String name, Sec sec, long address) {
        int index = 1;
        while (sections[index - 1] != sec) {
            index++;
        }
        symbols.put(name, new long[] {address, index});
        return address;
    }

    long symbol(String name) {
        return symbols.get(name)[0];
    }

    private long string(String s) {
        if (s == null) {
            return 0;
        }
        Long a = strings.get(s);
        if (a == null) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            a = cnst.alloc(b.length + 1, 1);
            System.arraycopy(b, 0, cnst.bytes, (int) (a - cnst.addr), b.length);
            strings.put(s, a);
        }
        return a;
    }

    /** Class-info record: 72-byte header, then the packed body ClassInfoLoader reads. */
    private static int recordSize(DemoApp.Cls c) {
        int size = 72 + 6 + 8;
        for (DemoApp.Fld f : c.fields) {
            size += 2 + 8 + (primitiveCode(f.desc) == 0 ? 8 : 0) + 4;
        }
        return size + c.methods.size() * (2 + 2 + 8 + 8 + 8 + 4 + 8);
    }

    private void writeRecord(DemoApp.Cls c) {
        long a = c.record;
        data.put(a + 8, 0x1, 4);
        data.put(a + 16, string(c.name), 8);
        int refs = 0, staticRefs = 0;
        for (DemoApp.Fld f : c.fields) {
            if (primitiveCode(f.desc) == 0) {
                if (f.isStatic()) {
                    staticRefs++;
                } else {
                    refs++;
                }
            }
        }
        data.put(a + 56, c.staticSize - Runtime.CLASS_DATA, 4);
        data.put(a + 60, c.instanceSize - 16, 4);
        data.put(a + 64, 16, 4);
        data.put(a + 68, staticRefs, 2);
        data.put(a + 70, refs, 2);
        a += 72;
        data.put(a, 0, 2);
        data.put(a + 2, c.fields.size(), 2);
        data.put(a + 4, c.methods.size(), 2);
        a += 6;
        data.put(a, string(c.superName), 8); // the debugger reads the superclass name here
        a += 8;
        for (DemoApp.Fld f : c.fields) {
            int code = primitiveCode(f.desc);
            data.put(a, access(f.access) | (f.isStatic() ? 0x4 : 0) | (code << 12), 2);
            data.put(a + 2, string(f.name), 8);
            a += 10;
            if (code == 0) {
                data.put(a, string(f.desc), 8);
                a += 8;
            }
            data.put(a, f.offset, 4);
            a += 4;
        }
        int vtableIndex = 0;
        for (DemoApp.Mth m : c.methods) {
            boolean virtual = !m.isStatic() && !m.name.equals("<init>");
            data.put(a, access(m.access) | (m.isStatic() ? 0x4 : 0), 2);
            data.put(a + 2, virtual ? vtableIndex++ : -1, 2);
            data.put(a + 4, string(m.name), 8);
            data.put(a + 12, string(m.desc), 8);
            data.put(a + 20, m.impl, 8);
            data.put(a + 28, m.size, 4);
            data.put(a + 32, m.linetable, 8);
            a += 40;
        }
    }

    /** Header {int n; int m = 0; 4 bytes}, then n pointers to class-info records, 8-aligned. */
    private void hashTable(String name, List<DemoApp.Cls> classes) {
        long header = data.alloc(16 + 8 * classes.size(), 8);
        data.put(header, classes.size(), 4);
        for (int i = 0; i < classes.size(); i++) {
            data.put(header + 16 + 8 * i, classes.get(i).record, 8);
        }
        data.put(symbol(name, data, data.alloc(8, 8)), header, 8);
    }

    private static int access(int access) {
        return (access & DemoApp.PUBLIC) != 0 ? 1 : (access & DemoApp.PRIVATE) != 0 ? 2 : 0;
    }

    /** The runtime's primitive codes: 1..8 = B C D F I J S Z, 0 for references. */
    static int primitiveCode(String desc) {
        return desc.length() == 1 ? "BCDFIJSZ".indexOf(desc.charAt(0)) + 1 : 0;
    }

    /** The sections' bytes by file address, as the loader maps them (before the slide). */
    Map<Long, byte[]> segments() {
        Map<Long, byte[]> out = new LinkedHashMap<>();
        for (Sec s : sections) {
            out.put(s.addr, s.bytes.clone());
        }
        return out;
    }

    /** Mach-O 64-bit executable: __TEXT (__text, __const), __DATA (__data), __LINKEDIT with LC_SYMTAB. */
    byte[] machO() {
        ByteBuffer strtab = ByteBuffer.allocate(0x4000).order(ByteOrder.LITTLE_ENDIAN);
        strtab.put((byte) ' ').put((byte) 0);
        ByteBuffer symtab = ByteBuffer.allocate(16 * symbols.size()).order(ByteOrder.LITTLE_ENDIAN);
        for (Map.Entry<String, long[]> e : symbols.entrySet()) {
            symtab.putInt(strtab.position()).put((byte) 0x0f).put((byte) e.getValue()[1]).putShort((short) 0).putLong(e.getValue()[0]);
            strtab.put(e.getKey().getBytes(StandardCharsets.UTF_8)).put((byte) 0);
        }
        int linkedit = 0x8000, strOff = linkedit + symtab.capacity(), end = strOff + DemoApp.align(strtab.position(), 8);
        ByteBuffer b = ByteBuffer.allocate(end).order(ByteOrder.LITTLE_ENDIAN);
        int cmdsSize = (72 + 2 * 80) + (72 + 80) + 72 + 24;
        // The header declares four load commands: three segments plus LC_SYMTAB. There is no
        // __PAGEZERO segment, no LC_MAIN and no dylinker command, all of which a linked macOS
        // executable carries.
        b.putInt(0xfeedfacf).putInt(0x01000007).putInt(3).putInt(2).putInt(4).putInt(cmdsSize).putInt(0).putInt(0);
        segment(b, "__TEXT", BASE, 0, 0x4000, 5, text, cnst);
        segment(b, "__DATA", BASE + 0x4000, 0x4000, 0x4000, 3, data);
        segment(b, "__LINKEDIT", BASE + linkedit, linkedit, end - linkedit, 1);
        b.putInt(2).putInt(24).putInt(linkedit).putInt(symbols.size()).putInt(strOff).putInt(end - strOff);
        for (Sec s : sections) {
            b.position(s.fileOffset);
            b.put(s.bytes, 0, s.used);
        }
        b.position(linkedit);
        b.put(symtab.array());
        b.put(strtab.array(), 0, strtab.position());
        return b.array();
    }

    private static void segment(ByteBuffer b, String name, long vmaddr, int fileOff, int size, int prot, Sec... secs) {
        b.putInt(0x19).putInt(72 + 80 * secs.length).put(name16(name)).putLong(vmaddr).putLong(size)
                .putLong(fileOff).putLong(size).putInt(prot).putInt(prot).putInt(secs.length).putInt(0);
        for (Sec s : secs) {
            b.put(name16(s.name)).put(name16(s.seg)).putLong(s.addr).putLong(s.used).putInt(s.fileOffset)
                    .putInt(4).putInt(0).putInt(0).putInt(s.flags).putInt(0).putInt(0).putInt(0);
        }
    }

    private static byte[] name16(String s) {
        byte[] out = new byte[16];
        System.arraycopy(s.getBytes(StandardCharsets.US_ASCII), 0, out, 0, s.length());
        return out;
    }

    /** Writes the executable, one .dbg per app class beside where its .ll would be, and the sources. */
    void write(DemoApp app, File dir, String executableName) throws IOException {
        dir.mkdirs();
        Files.write(new File(dir, executableName).toPath(), machO());
        for (DemoApp.Cls c : app.classes) {
            String[] source = app.source(c);
            if (source == null) {
                continue;
            }
            File dbg = new File(dir, c.name + ".class.dbg");
            dbg.getParentFile().mkdirs();
            Files.write(dbg.toPath(), dbg(c).getBytes(StandardCharsets.UTF_8));
            File src = new File(new File(dir, "src"), c.name + ".java");
            src.getParentFile().mkdirs();
            Files.write(src.toPath(), (String.join("\n", source) + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The debug-info side file of a class, in the format CompilerConfig reads. */
    static String dbg(DemoApp.Cls c) {
        StringWriter w = new StringWriter();
        w.write(c.methods.size() + "\n");
        for (DemoApp.Mth m : c.methods) {
            w.write(m.name + "," + m.desc + "," + m.symbol() + "," + (m.lines.length > 0 ? m.lines[0] : 0) + "\n");
            w.write("0,1\n");
            StringBuilder lines = new StringBuilder();
            for (int line : m.lines) {
                lines.append(lines.length() > 0 ? "," : "").append(line);
            }
            w.write(lines + "\n");
            int args = 0;
            for (DemoApp.Local l : m.locals) {
                args += l.arg ? 1 : 0;
            }
            w.write(m.locals.size() + "," + args + "\n");
            for (DemoApp.Local l : m.locals) {
                w.write(l.name + "," + l.desc + "," + l.start + "," + l.end + "," + l.index + ",fbreg," + l.offset() + "," + l.arg + "\n");
            }
        }
        return w.toString();
    }
}
