/*
 * Maps a byte array onto a range of addresses starting at offset, so an address becomes an index
 * by subtracting the base.
 */
package com.zalvolin.debug.server.memory;

import java.nio.ByteBuffer;

final class MemoryRegion {
    private final byte[] bytes;

    private final long offset;

    public MemoryRegion(byte[] bytes, long offset) {
        this.bytes = bytes;
        this.offset = offset;
    }

    public final byte readByte(long address) {
        int index = (int) (address - this.offset);
        // Addresses outside the array read as 0 rather than throwing.
        return (index >= bytes.length || index < 0) ? 0 : bytes[index];
    }

    public final void read(long address, int length, ByteBuffer buffer) {
        int index = (int) (address - this.offset);
        // The length is clamped to the bytes left: with 100 bytes, index 90 and length 20, only 10
        // are copied. Position is then reset to 0 and the limit set to the count, so the caller
        // reads from the start.
        if (index + length >= bytes.length)
            length = bytes.length - index;
        buffer.clear();
        buffer.put(bytes, index, length);
        buffer.position(0);
        buffer.limit(length);
    }

    @Override
    public final String toString() {
        return "MemoryRegion [bytes=" + bytes.length + ", offset=" + Long.toHexString(offset) + "]";
    }
}
