/*
 * Reads and writes typed values at raw addresses in a debug target. Pointer size follows getArch,
 * and read fills a buffer the caller supplies.
 */
package com.zalvolin.debug.server.memory;

import java.nio.ByteBuffer;

import org.robovm.compiler.config.Arch;

public interface MemoryAccess {
    Arch getArch();

    /**
     * Fills the given buffer and returns it; the implementations shown set position 0 and a limit
     * of the bytes actually copied.
     */
    ByteBuffer read(long address, int length, ByteBuffer buffer);

    ByteBuffer readBuffer(long address, int length);

    byte readByte(long address);

    short readShort(long address);

    char readChar(long address);

    int readInt(long address);

    long readLong(long address);

    float readFloat(long address);

    double readDouble(long address);

    /**
     * Four bytes on 32-bit arches and eight bytes otherwise, returned as a non-negative long when
     * the arch is 32-bit.
     */
    long readPointer(long address);

    String readString(long address);

    void writeByte(long address, byte value);

    void writeChar(long address, char value);

    void writeShort(long address, short value);

    void writeInt(long address, int value);

    void writeLong(long address, long value);

    void writeFloat(long address, float value);

    void writeDouble(long address, double value);

    void writePointer(long address, long value);
}
