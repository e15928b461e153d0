/*
 * Reads and writes a target's memory through a MemoryChannel, turning raw byte arrays into
 * little-endian primitives, buffers and pointers whose width follows the Arch. Every read and
 * write passes the stored timeout to the channel. Reads decode the bytes with hand-written shifts.
 * Writes encode into one shared eight-byte scratch buffer and send only its first one, two, four
 * or eight bytes. The static stream and reader copy helpers move data in 4096-unit chunks and
 * rethrow any failure unchanged through rethrow.
 */
package com.zalvolin.debug.server.soft;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robovm.compiler.config.Arch;
import com.zalvolin.debug.server.executable.MemoryAccess;

public class SoftMemory implements MemoryAccess {
    private Arch arch;
    private MemoryChannel channel;
    private int timeout;
    
    /**
     * Backing array for scratchBuffer; every write method except writeByte encodes into it and
     * sends a prefix of it, so writes on one instance must not run at the same time.
     */
    private byte[] scratchBytes;
    private ByteBuffer scratchBuffer;

    private static final int BUFFER_SIZE = 4096;
    
    public SoftMemory(Arch arch, MemoryChannel channel, int timeout) {
        this.scratchBytes = new byte[8];
        // Little-endian order makes the index-0 put calls lay out the low byte first, which is the
        // byte order the read methods decode.
        this.scratchBuffer = ByteBuffer.wrap(scratchBytes).order(ByteOrder.LITTLE_ENDIAN);
        this.arch = arch;
        this.channel = channel;
        this.timeout = timeout;
    }

    @Override
    public final Arch getArch() {
        return arch;
    }

    @Override
    public final ByteBuffer readInto(long address, int length, ByteBuffer targetBuffer) {
        byte[] buf;
        buf = channel.readBytes(address, length, timeout);
        // The caller's buffer has its order, position and limit overwritten; after flip its
        // position is 0 and its limit is the number of bytes the channel returned, and put throws
        // BufferOverflowException if the capacity is smaller.
        targetBuffer.order(ByteOrder.LITTLE_ENDIAN);
        targetBuffer.clear();
        targetBuffer.put(buf);
        targetBuffer.flip();
        return targetBuffer;
    }

    @Override
    public final ByteBuffer readBuffer(long address, int size) {
        byte[] buf;
        buf = channel.readBytes(address, size, timeout);        
        return ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public final byte readByte(long address) {
        byte[] buf = channel.readBytes(address, 1, timeout);
        return buf[0];
    }

    @Override
    public final short readShort(long address) {
        byte[] buf = channel.readBytes(address, 2, timeout);
        // Assembles the value little-endian: bytes {0x34, 0x12} give 0x1234; masking with 0xff
        // stops a negative byte from sign-extending into the high bits.
        return (short) ((buf[1] & 0xff) << 8 | (buf[0] & 0xff) << 0);
    }

    @Override
    public final char readChar(long address) {
        byte[] buf = channel.readBytes(address, 2, timeout);
        return (char) ((buf[1] & 0xff) << 8 | (buf[0] & 0xff) << 0);
    }

    @Override
    public final int readInt(long address) {
        byte[] buf = channel.readBytes(address, 4, timeout);
        return (buf[3] & 0xff) << 24 |
               (buf[2] & 0xff) << 16 |
               (buf[1] & 0xff) << 8 |
               (buf[0] & 0xff) << 0;
    }

    @Override
    public final long readLong(long address) {
        byte[] buf = channel.readBytes(address, 8, timeout);
        // The 0xffL masks widen each byte to long before shifting, because an int shift by 32 or
        // more wraps modulo 32 instead of reaching the upper bytes.
        return (buf[7] & 0xffL) << 56 |
               (buf[6] & 0xffL) << 48 |
               (buf[5] & 0xffL) << 40 |
               (buf[4] & 0xffL) << 32 |
               (buf[3] & 0xffL) << 24 |
               (buf[2] & 0xffL) << 16 |
               (buf[1] & 0xffL) << 8 |
               (buf[0] & 0xffL) << 0;
    }

    @Override
    public final float readFloat(long address) {
        return Float.intBitsToFloat(readInt(address));
    }

    @Override
    public final double readDouble(long address) {
        return Double.longBitsToDouble(readLong(address));
    }

    @Override
    public final long readPointer(long address) {
        if (arch.is32Bit()) {
            // Masking drops the sign extension of the 32-bit value: a stored 0xFFFFFFF0 reads as
            // int -16 and comes back as 4294967280.
            return readInt(address) & 0xffffffffL;
        }
        return readLong(address);
    }

    @Override
    public final String readString(long address) {     
        // String decoding, including how the end of the string is found, is done by the channel.
        return channel.readString(address, timeout);
    }

    @Override
    public final void writeByte(long address, byte b) {
        channel.writeBytes(address, new byte[] { b }, 0, 1, timeout);
    }
    
    @Override
    public final void writeChar(long address, char b) {
        scratchBuffer.clear();
        scratchBuffer.putChar(0, b);
        channel.writeBytes(address, scratchBytes, 0, 2, timeout);
    }

    @Override
    public final void writeShort(long address, short s) {
        scratchBuffer.clear();
        scratchBuffer.putShort(0, s);
        channel.writeBytes(address, scratchBytes, 0, 2, timeout);
    }

    @Override
    public final void writeInt(long address, int i) {
        scratchBuffer.clear();
        scratchBuffer.putInt(0, i);
        channel.writeBytes(address, scratchBytes, 0, 4, timeout);
    }

    @Override
    public final void writeLong(long address, long l) {
        scratchBuffer.clear();
        scratchBuffer.putLong(0, l);
        channel.writeBytes(address, scratchBytes, 0, 8, timeout);
    }

    @Override
    public final void writeFloat(long address, float f) {
        scratchBuffer.clear();
        scratchBuffer.putFloat(0, f);
        channel.writeBytes(address, scratchBytes, 0, 4, timeout);
    }
    
    @Override
    public final void writeDouble(long address, double d) {
        scratchBuffer.clear();
        scratchBuffer.putDouble(0, d);
        channel.writeBytes(address, scratchBytes, 0, 8, timeout);
    }

    @Override
    public final void writePointer(long address, long p) {
        scratchBuffer.clear();
        scratchBuffer.putLong(0, p);
        // The long is always stored in full, but on 32-bit targets only the first four bytes are
        // sent, which in little-endian order are the low 32 bits; for 0x100000002 only 2 reaches
        // memory.
        channel.writeBytes(address, scratchBytes, 0, arch.is32Bit() ? 4 : 8, timeout);
    }

    public SoftMemory() {
    }

    private static void write(byte[] data, OutputStream output) {
        try {
            output.write(data);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static void copy(byte[] input, Writer output) {
        // InputStreamReader without an encoding decodes with the platform default charset.
        ByteArrayInputStream in = new ByteArrayInputStream(input);
        copy(new InputStreamReader(in), output);
    }

    private static void copy(byte[] input, Writer output, String encoding) {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(input);
            copy(new InputStreamReader(in, encoding), output);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static int copy(InputStream input, OutputStream output) {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count = 0;
            int n;
            // read returns -1 only at end of stream; a zero-length read adds nothing and the loop
            // reads again, and count totals the bytes written.
            while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
                count += n;
            }
            return count;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static int copy(Reader input, Writer output) {
        try {
            char[] buffer = new char[BUFFER_SIZE];
            int count = 0;
            int n;
            // Same loop over chars, so the returned count is in characters, not bytes.
            while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
                count += n;
            }
            return count;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void copy(InputStream input, Writer output) {
        copy(new InputStreamReader(input), output);
    }

    public static void copy(InputStream input, Writer output, String encoding) {
        try {
            copy(new InputStreamReader(input, encoding), output);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static void copy(Reader input, OutputStream output) {
        try {
            OutputStreamWriter out = new OutputStreamWriter(output);
            copy(input, out);
            // Flushing pushes out bytes the OutputStreamWriter still holds; the writer is not
            // closed, so the caller's stream stays open.
            out.flush();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static void write(String data, OutputStream output) {
        try {
            StringReader in = new StringReader(data);
            // The string is encoded with the platform default charset and flushed the same way as
            // in copy(Reader, OutputStream).
            OutputStreamWriter out = new OutputStreamWriter(output);
            copy(in, out);
            out.flush();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static void write(String data, Writer output) {
        try {
            output.write(data);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the erased type variable T is unchecked, so a checked exception passes the
        // compiler; the RuntimeException return type is never produced but lets callers write
        // throw rethrow(t) so the catch block counts as exiting.
        throw (T) thrown;
    }
}
