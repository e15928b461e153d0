/*
 * Gives a read-only, address-based view of selected sections of a Mach-O executable on disk,
 * through the MemoryAccess interface. The constructor reads the whole file once and runs otool -l
 * to learn each whitelisted section's load address, size and file offset. It then copies those
 * bytes into one MemoryBlock per section. Every read first finds the section holding the start
 * address with a linear scan, then builds multi-byte values in little-endian order from that
 * block. Every write method throws, and two static helpers turn step depth and step size codes
 * into names.
 */
package com.zalvolin.debug.server.executable;

import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.DebugLog;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robovm.compiler.config.Arch;
import org.robovm.compiler.log.ConsoleLogger;
import org.robovm.compiler.util.Executor;

public class ExecutableMemoryAccess implements MemoryAccess {

    private static final String TAG = "ExecutableMemoryAccess";

    /**
     * Used only by readPointer and getArch; it decides whether a pointer is read as 4 or 8 bytes.
     */
    private Arch arch;

    /**
     * Filled once by the constructor in otool output order; findSection returns the first entry
     * whose range contains an address.
     */
    private List<Section> sections;

    /**
     * Values 0 to 2 match the codes that stepDepthName turns into names.
     */
    private static byte DEPTH_INTO = 0;
    private static byte DEPTH_OVER = 1;
    private static byte DEPTH_OUT = 2;
    /**
     * Values 0 and 1 match the codes that stepSizeName turns into names.
     */
    private static byte SIZE_MIN = 0;
    private static byte SIZE_LINE = 1;

    public ExecutableMemoryAccess(Arch arch, String executablePath) {
        this.arch = arch;

        // Any failure, including a failed otool run or a bad number in its output, surfaces as a
        // DebuggerException that names the executable path.
        try {
            long startTime = System.nanoTime();
            this.sections = parseSections(executablePath);
            DebugLog
                .log(TAG, "Parsing sections took: "
                    + ((System.nanoTime() - startTime) / 1000000000.0));
        } catch (Throwable t) {
            throw new DebuggerException("Couldn't create memory access from executable '"
                + executablePath + "'", t);
        }
    }

    private static List<Section> parseSections(final String executable) throws IOException {
        long startTime = System.nanoTime();
        // The whole file is held in memory so that each section can be sliced from it by its file
        // offset.
        byte[] exDump = FileUtils.readFileToByteArray(new File(executable));
        DebugLog.log(TAG, "Reading executable bytes took: "
            + ((System.nanoTime() - startTime) / 1000000000.0));

        // the sections that are read from the executable
        final Set<String> sectionWhitelist = new HashSet<String>();
        sectionWhitelist.add("__TEXT,__text");
        sectionWhitelist.add("__TEXT,__const");
        sectionWhitelist.add("__DATA,__const");
        sectionWhitelist.add("__DATA,__data");

        
        // otool -l prints one block per section, with indented lines such as sectname, segname,
        // addr, size and offset, in that order.
        String toolOut = new Executor(new ConsoleLogger(false), "otool").args("-l", executable).execCapture();
        String[] infoLines = toolOut.split("\n");

        String segname = null;
        String sectname = null;
        long sectSizeBytes = 0;
        long address = 0;
        long offsetBytes = 0;
        boolean dumpSection = false;

        final List<Section> sections = new ArrayList<Section>();

        for (String line : infoLines) {
            // The match is tested before trimming, so only unindented "Section" headers start a
            // new block and reset the fields from the previous one.
            if (line.startsWith("Section")) {
                dumpSection = true;
                sectname = null;
                segname = null;
                sectSizeBytes = 0;
                address = 0;
                offsetBytes = 0;
            }

            if (!dumpSection) {
                continue;
            }

            line = line.trim();

            if (line.startsWith("sectname")) {
                sectname = line.substring("sectname".length() + 1);
            }

            // The whitelist check uses the sectname already seen, so it relies on otool printing
            // sectname before segname; a pair outside the list turns capture off until the next
            // header.
            if (line.startsWith("segname")) {
                segname = line.substring("segname".length() + 1);
                if (!sectionWhitelist.contains(segname + "," + sectname)) {
                    dumpSection = false;
                    continue;
                }
            }

            if (line.startsWith("addr")) {
                // addr and size are hex after the "0x" prefix, for example "addr
                // 0x0000000100001000" parses to 4294971392.
                address = Long.parseLong(line.substring("addr 0x".length()), 16);
            }

            if (line.startsWith("size")) {
                sectSizeBytes = Long.parseLong(line.substring("size 0x".length()), 16);
            }

            if (line.startsWith("offset")) {
                // offset is printed in decimal, for example "offset 4096" gives 4096.
                offsetBytes = Long.parseLong(line.substring("offset".length() + 1));
            }

            // offset is the last field needed, so the section is built here and capture stops;
            // later lines of the same block, such as align, are skipped.
            if (line.startsWith("offset")) {
                // we have enough info here
                dumpSection = false;

                startTime = System.nanoTime();

                byte[] sectionMemory = new byte[(int) sectSizeBytes];
                // The casts to int limit the offset and size to the range of a Java array index.
                System.arraycopy(exDump, (int) offsetBytes, sectionMemory, 0, (int) sectSizeBytes);

                MemoryBlock memoryBlock = new MemoryBlock(sectionMemory, address);
                Section section =
                    new Section(sectname, segname, address, sectSizeBytes, memoryBlock);
                DebugLog.log(TAG, "Dumped section " + segname + "," + sectname
                    + ", took: " + ((System.nanoTime() - startTime) / 1000000000.0));
                sections.add(section);
            }
        }

        return sections;
    }

    @Override
    public Arch getArch() {
        return arch;
    }

    /**
     * Throws DebuggerException with the address in hex when no section contains it, so reads never
     * fall back to zeros.
     */
    private MemoryBlock findSection(long address) {
        for (Section section : sections) {
            if (section.contains(address)) {
                return section.memoryBlock;
            }
        }

        throw new DebuggerException("Couldn't find section for address: 0x"
            + Long.toHexString(address));
    }

    @Override
    public ByteBuffer readInto(long address, int amountOfBytes, ByteBuffer buff) {
        // Only the start address is looked up, and MemoryBlock.read handles the whole range from
        // that block.
        MemoryBlock section = findSection(address);

        section.read(address, amountOfBytes, buff);

        return buff;
    }

    @Override
    public ByteBuffer readBytes(long address, int amountOfBytes) {
        // The buffer is little-endian, so getInt or getLong on the result decode the same way as
        // readInt and readLong.
        ByteBuffer buff = ByteBuffer.allocate(amountOfBytes).order(ByteOrder.LITTLE_ENDIAN);
        readInto(address, amountOfBytes, buff);
        return buff;
    }

    @Override
    public byte readByte(long address) {
        MemoryBlock section = findSection(address);
        return section.readByte(address);
    }

    @Override
    public char readChar(long address) {
        MemoryBlock section = findSection(address);

        long addr = address;
        // Masking with 0xFF stops sign extension, and the lower address supplies the low byte:
        // bytes 0x34 then 0x12 give 0x1234.
        int b0 = section.readByte(addr) & 0xFF;
        addr++;
        int b1 = section.readByte(addr) & 0xFF;

        return (char) ((b1 << 8) | b0);
    }

    @Override
    public short readShort(long address) {
        MemoryBlock section = findSection(address);

        long addr = address;
        int b0 = section.readByte(addr) & 0xFF;
        addr++;
        int b1 = section.readByte(addr) & 0xFF;

        return (short) ((b1 << 8) | b0);
    }

    @Override
    public int readInt(long address) {
        MemoryBlock section = findSection(address);

        long addr = address;
        int b0 = section.readByte(addr) & 0xFF;
        addr++;
        int b1 = section.readByte(addr) & 0xFF;
        addr++;
        int b2 = section.readByte(addr) & 0xFF;
        addr++;
        int b3 = section.readByte(addr) & 0xFF;

        return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
    }

    @Override
    public long readLong(long address) {
        MemoryBlock section = findSection(address);

        long addr = address;
        // The bytes are kept as long, because an int shifted by 32 or more would wrap its shift
        // count modulo 32 and lose the high bytes.
        long b0 = section.readByte(addr) & 0xFF;
        addr++;
        long b1 = section.readByte(addr) & 0xFF;
        addr++;
        long b2 = section.readByte(addr) & 0xFF;
        addr++;
        long b3 = section.readByte(addr) & 0xFF;
        addr++;
        long b4 = section.readByte(addr) & 0xFF;
        addr++;
        long b5 = section.readByte(addr) & 0xFF;
        addr++;
        long b6 = section.readByte(addr) & 0xFF;
        addr++;
        long b7 = section.readByte(addr) & 0xFF;

        return (b7 << 56) | (b6 << 48) | (b5 << 40) | (b4 << 32) | (b3 << 24) | (b2 << 16)
            | (b1 << 8) | b0;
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
        if (arch.is32Bit()) {
            // On 32-bit targets the value is masked to unsigned, so bytes FF FF FF FF give
            // 4294967295 rather than -1.
            return readInt(address) & 0xffffffffL;
        }

        return readLong(address);
    }

    @Override
    public String readCString(long address) {
        StringBuilder strBuff = new StringBuilder();
        char ch = 0;
        // Reads one byte per character until a zero byte, which is not part of the result; each
        // byte goes through readByte and its own section lookup.
        while ((ch = (char) readByte(address)) != 0) {
            strBuff.append(ch);
            address++;
        }
        return strBuff.toString();
    }

    @Override
    public void writeByte(long address, byte b) {
        // Every write method throws, because the sections are copies taken from the file and this
        // view is read-only.
        throw new UnsupportedOperationException("ExecutableMemoryAccess can not write to memory");
    }

    @Override
    public void writeChar(long address, char ch) {
        throw new UnsupportedOperationException("ExecutableMemoryAccess can not write to memory");
    }

    @Override
    public void writeShort(long address, short s) {
        throw new UnsupportedOperationException("ExecutableMemoryAccess can not write to memory");
    }

    @Override
    public void writeInt(long address, int i) {
        throw new UnsupportedOperationException("ExecutableMemoryAccess can not write to memory");
    }

    @Override
    public void writeLong(long address, long l) {
        throw new UnsupportedOperationException("ExecutableMemoryAccess can not write to memory");
    }

    @Override
    public void writeFloat(long address, float f) {
        throw new UnsupportedOperationException("ExecutableMemoryAccess can not write to memory");
    }

    @Override
    public void writeDouble(long address, double d) {
        throw new UnsupportedOperationException("ExecutableMemoryAccess can not write to memory");
    }

    @Override
    public void writePointer(long address, long p) {
        throw new UnsupportedOperationException("ExecutableMemoryAccess can not write to memory");
    }

    /**
     * Leaves arch and sections null; only the static name helpers work without state.
     */
    public ExecutableMemoryAccess() {
    }

    /**
     * Any code other than 0, 1 or 2 maps to "UNKNOWN".
     */
    public static String stepDepthName(int depth) {
        switch (depth) {
            case 0:
                return "DEPTH_INTO";
            case 1:
                return "DEPTH_OVER";
            case 2:
                return "DEPTH_OUT";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Any code other than 0 or 1 maps to "UNKNOWN".
     */
    public static String stepSizeName(int size) {
        switch (size) {
            case 0:
                return "SIZE_MIN";
            case 1:
                return "SIZE_LINE";
            default:
                return "UNKNOWN";
        }
    }
}
