/*
 * Gives read-only access to memory as it sits in an executable file, not in a running process. The
 * constructor reads the whole file, asks a native tool for its load-command listing, and copies
 * out the bytes of four segment,section pairs: text, text constants, data constants and data. Each
 * copy is kept as a region keyed by its load address. A read finds the section that holds its
 * start address and decodes bytes little-endian, with pointer width set by the arch. Every write
 * throws UnsupportedOperationException.
 */
package com.zalvolin.debug.server.memory;

import com.zalvolin.debug.compiler.NativeToolPaths;
import com.zalvolin.debug.server.DebugLog;
import com.zalvolin.debug.server.DebuggerException;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.robovm.compiler.config.Arch;

public final class ExecutableMemoryAccess implements MemoryAccess {
    private static final String TAG = "ExecutableMemoryAccess";

    private final List<Section> sections;

    private final Arch arch;

    /**
     * Any failure while parsing, including a bad number in the listing, comes out as a
     * DebuggerException naming the executable path.
     */
    public ExecutableMemoryAccess(Arch arch, String executablePath) {
        this.arch = arch;
        try {
            long start = System.nanoTime();
            this.sections = parseSections(executablePath);
            // Elapsed nanoseconds divided by 1e9 are logged as seconds.
            DebugLog.log(TAG, "Parsing sections took: " + (System.nanoTime() - start) / 1.0E9D);
        } catch (Throwable throwable) {
            throw new DebuggerException("Couldn't create memory access from executable '" + executablePath + "'", throwable);
        }
    }

    // Reads the section listing of the executable and copies the bytes of the wanted sections out of the file.
    private static List<Section> parseSections(String executablePath) throws IOException {
        long start = System.nanoTime();
        // The whole file is held in memory so each section can be copied out by its file offset.
        byte[] fileBytes = FileUtils.readFileToByteArray(new File(executablePath));
        DebugLog.log(TAG, "Reading executable bytes took: " + (System.nanoTime() - start) / 1.0E9D);

        // Keys take the form "segment,section" to match the lookup built from segname and sectname
        // below.
        Set<String> wantedSections = new HashSet<>();
        wantedSections.add("__TEXT,__text");
        wantedSections.add("__TEXT,__const");
        wantedSections.add("__DATA,__const");
        wantedSections.add("__DATA,__data");

        String loadCommands = NativeToolPaths.dumpLoadCommands(new File(executablePath));
        String[] lines = loadCommands.split("\n");
        boolean inSection = false;
        String sectionName = null;
        String segmentName = null;
        long address = 0L;
        long size = 0L;

        List<Section> result = new ArrayList<>();
        for (String line : lines) {
            // A line starting with "Section" opens a new record, and the fields are reset so
            // values from the previous section can't leak into it.
            if (line.startsWith("Section")) {
                inSection = true;
                sectionName = null;
                segmentName = null;
                address = 0L;
                size = 0L;
            }
            if (inSection) {
                // Field lines are indented, so they are trimmed before the prefix checks.
                line = line.trim();
                if (line.startsWith("sectname")) {
                    // Index 9 skips "sectname" and one space, so "sectname __text" gives "__text".
                    sectionName = line.substring(9);
                }
                if (line.startsWith("segname")) {
                    // Index 8 skips "segname" and one space. Since sectname is read first, the
                    // pair can be checked here, and an unwanted section ends the record at once.
                    segmentName = line.substring(8);
                    if (!wantedSections.contains(segmentName + "," + sectionName)) {
                        inSection = false;
                        // The rest of the record's lines are ignored until the next "Section"
                        // line.
                        continue;
                    }
                }
                if (line.startsWith("addr")) {
                    // Index 7 skips "addr 0x", and the value is parsed as hex, so "addr
                    // 0x100004000" gives 0x100004000.
                    address = Long.parseLong(line.substring(7), 16);
                }
                if (line.startsWith("size")) {
                    // Size is parsed as hex in the same way as addr, skipping "size 0x".
                    size = Long.parseLong(line.substring(7), 16);
                }
                if (line.startsWith("offset")) {
                    // Index 7 skips "offset " and the value is decimal. The offset line closes the
                    // record, so addr and size must already have been read.
                    long fileOffset = Long.parseLong(line.substring(7));
                    inSection = false;

                    long dumpStart = System.nanoTime();
                    byte[] sectionBytes = new byte[(int)size];
                    System.arraycopy(fileBytes, (int)fileOffset, sectionBytes, 0, (int)size);
                    // The region's base is the section's load address, so a load address maps
                    // directly to an index into the copied bytes.
                    MemoryRegion region = new MemoryRegion(sectionBytes, address);
                    Section section = new Section(sectionName, segmentName, address, size, region);
                    DebugLog.log(TAG, "Dumped section " + segmentName + "," + sectionName + ", took: " + (System.nanoTime() - dumpStart) / 1.0E9D);
                    result.add(section);
                }
            }
        }
        return result;
    }

    @Override
    public Arch getArch() {
        return this.arch;
    }

    /**
     * Scans the sections in order and returns the first one whose range holds the address. Only
     * the start address of a multi-byte read is looked up, and bytes past that section's end read
     * as 0.
     */
    private MemoryRegion findSection(long address) {
        for (Section section : this.sections) {
            if (section.contains(address))
                return section.region;
        }
        throw new DebuggerException("Couldn't find section for address: 0x" + Long.toHexString(address));
    }

    @Override
    public ByteBuffer read(long address, int length, ByteBuffer buffer) {
        findSection(address).read(address, length, buffer);
        return buffer;
    }

    @Override
    public ByteBuffer readBuffer(long address, int length) {
        // The buffer is little-endian like the rest of this class, and it may come back with a
        // smaller limit than length if the section ends first.
        ByteBuffer byteBuffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        read(address, length, byteBuffer);
        return byteBuffer;
    }

    @Override
    public byte readByte(long address) {
        return findSection(address).readByte(address);
    }

    @Override
    public short readShort(long address) {
        MemoryRegion region = findSection(address);
        // Low byte first: bytes 0x34, 0x12 give 0x1234.
        int lo = region.readByte(address++) & 0xFF;
        int hi = region.readByte(address) & 0xFF;
        return (short)(hi << 8 | lo);
    }

    @Override
    public char readChar(long address) {
        MemoryRegion region = findSection(address);
        int lo = region.readByte(address++) & 0xFF;
        int hi = region.readByte(address) & 0xFF;
        return (char)(hi << 8 | lo);
    }

    @Override
    public int readInt(long address) {
        MemoryRegion region = findSection(address);
        int b0 = region.readByte(address++) & 0xFF;
        int b1 = region.readByte(address++) & 0xFF;
        int b2 = region.readByte(address++) & 0xFF;
        int b3 = region.readByte(address) & 0xFF;
        // Bytes 78 56 34 12 give 0x12345678; each byte is masked to 0..255 so sign bits don't
        // spread into the higher bytes.
        return b3 << 24 | b2 << 16 | b1 << 8 | b0;
    }

    @Override
    public long readLong(long address) {
        MemoryRegion region = findSection(address);
        // The bytes are held as longs so the shifts of 32 and above act on 64 bits and don't wrap
        // as int shifts would.
        long b0 = region.readByte(address++) & 0xFF;
        long b1 = region.readByte(address++) & 0xFF;
        long b2 = region.readByte(address++) & 0xFF;
        long b3 = region.readByte(address++) & 0xFF;
        long b4 = region.readByte(address++) & 0xFF;
        long b5 = region.readByte(address++) & 0xFF;
        long b6 = region.readByte(address++) & 0xFF;
        long b7 = region.readByte(address) & 0xFF;
        return b7 << 56L | b6 << 48L | b5 << 40L | b4 << 32L | b3 << 24L | b2 << 16L | b1 << 8L | b0;
    }

    @Override
    public float readFloat(long address) {
        return Float.intBitsToFloat(readInt(address));
    }

    @Override
    public double readDouble(long address) {
        return Double.longBitsToDouble(readLong(address));
    }

    @Override
    public long readPointer(long address) {
        // On 32-bit targets the int is masked to unsigned, so 0xFFFF0000 comes back as 0xFFFF0000L
        // rather than a negative number.
        return this.arch.is32Bit() ? (readInt(address) & 0xFFFFFFFFL) : readLong(address);
    }

    @Override
    public String readString(long address) {
        StringBuilder stringBuilder = new StringBuilder();
        char c;
        // Reads one byte per char until a zero byte, with no multi-byte decoding. A string running
        // off the end of its section stops there, because bytes outside the region read as 0.
        while ((c = (char) readByte(address)) != '\000') {
            stringBuilder.append(c);
            address++;
        }
        return stringBuilder.toString();
    }

    @Override
    public void writeByte(long address, byte value) {
        // The file image can't be written to, so every write method throws.
        throw new UnsupportedOperationException("ExecutableMemoryAccess can not write to memory");
    }

    @Override
    public void writeChar(long address, char value) {
        throw new UnsupportedOperationException("ExecutableMemoryAccess can not write to memory");
    }

    @Override
    public void writeShort(long address, short value) {
        throw new UnsupportedOperationException("ExecutableMemoryAccess can not write to memory");
    }

    @Override
    public void writeInt(long address, int value) {
        throw new UnsupportedOperationException("ExecutableMemoryAccess can not write to memory");
    }

    @Override
    public void writeLong(long address, long value) {
        throw new UnsupportedOperationException("ExecutableMemoryAccess can not write to memory");
    }

    @Override
    public void writeFloat(long address, float value) {
        throw new UnsupportedOperationException("ExecutableMemoryAccess can not write to memory");
    }

    @Override
    public void writeDouble(long address, double value) {
        throw new UnsupportedOperationException("ExecutableMemoryAccess can not write to memory");
    }

    @Override
    public void writePointer(long address, long value) {
        throw new UnsupportedOperationException("ExecutableMemoryAccess can not write to memory");
    }
}
