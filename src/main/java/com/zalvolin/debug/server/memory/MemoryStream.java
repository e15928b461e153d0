/*
 * Reads memory in sequence from a start address, caching a window of the target in a direct
 * little-endian buffer. Each read first makes sure the window covers the bytes it needs. It then
 * takes them with absolute gets and moves address and bufferPos forward by the same amount, so
 * index bufferPos always matches address. The window starts at 512 bytes and grows when a single
 * request is larger.
 */
package com.zalvolin.debug.server.memory;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class MemoryStream implements Closeable {
    private final MemoryAccess memory;

    private ByteBuffer buffer;

    private final long baseAddress;

    private long address;

    /**
     * -1 means nothing has been loaded yet, so the first read forces a fill.
     */
    private int bufferPos = -1;

    public MemoryStream(MemoryAccess memory, long address) {

        this.buffer = ByteBuffer.allocateDirect(512).order(ByteOrder.LITTLE_ENDIAN);
        this.memory = memory;
        this.address = address;
        this.baseAddress = address;
    }

    private void fill(int byteCount) {
        // The window is reloaded from the current address whenever the request would reach its
        // end. For example, bufferPos 510 plus 4 gives 514 >= 512, so reading restarts at the next
        // unread byte, which lands at index 0.
        if (this.bufferPos == -1 || this.bufferPos + byteCount >= this.buffer.capacity()) {
            if (byteCount > this.buffer.capacity()) {
                // A request larger than the window doubles it: skip(1000) reallocates to max(512,
                // 2000) = 2000 bytes.
                int newCapacity = Math.max(this.buffer.capacity(), byteCount << 1);
                this.buffer = ByteBuffer.allocateDirect(newCapacity).order(ByteOrder.LITTLE_ENDIAN);
            }
            this.memory.read(this.address, this.buffer.capacity(), this.buffer);
            this.bufferPos = 0;
        }
    }

    public byte readByte() {
        fill(1);
        byte b = this.buffer.get(this.bufferPos);
        this.address++;
        this.bufferPos++;
        return b;
    }

    public short readShort() {
        fill(2);
        // Absolute gets don't move the buffer's own position, which is why bufferPos is tracked
        // separately.
        short s = this.buffer.getShort(this.bufferPos);
        this.address += 2L;
        this.bufferPos += 2;
        return s;
    }

    public char readChar() {
        fill(2);
        char c = this.buffer.getChar(this.bufferPos);
        this.address += 2L;
        this.bufferPos += 2;
        return c;
    }

    public int readInt() {
        fill(4);
        int i = this.buffer.getInt(this.bufferPos);
        this.address += 4L;
        this.bufferPos += 4;
        return i;
    }

    public long readLong() {
        fill(8);
        long l = this.buffer.getLong(this.bufferPos);
        this.address += 8L;
        this.bufferPos += 8;
        return l;
    }

    public float readFloat() {
        fill(4);
        float f = this.buffer.getFloat(this.bufferPos);
        this.address += 4L;
        this.bufferPos += 4;
        return f;
    }

    public double readDouble() {
        fill(8);
        double d = this.buffer.getDouble(this.bufferPos);
        this.address += 8L;
        this.bufferPos += 8;
        return d;
    }

    public long readPointer() {
        long l;
        if (this.memory.getArch().is32Bit()) {
            fill(4);
            // A 32-bit pointer is masked to unsigned so high addresses don't turn negative.
            l = this.buffer.getInt(this.bufferPos) & 0xFFFFFFFFL;
            this.address += 4L;
            this.bufferPos += 4;
        } else {
            fill(8);
            l = this.buffer.getLong(this.bufferPos);
            this.address += 8L;
            this.bufferPos += 8;
        }
        return l;
    }

    private long getAddress() {
        return this.address;
    }

    public void skip(int count) {
        // The fill keeps bufferPos in step with address even when the skipped bytes cross the end
        // of the window.
        fill(count);
        this.address += count;
        this.bufferPos += count;
    }

    @Override
    protected void finalize() {
        // Only the buffer reference is dropped; no other resource is released.
        if (this.buffer != null)
            this.buffer = null;
    }

    @Override
    public void close() {
        if (this.buffer != null)
            this.buffer = null;
    }

    @Override
    public String toString() {
        return "MemoryStream [baseAddr=0x" + Long.toHexString(this.baseAddress) + ", addr=0x" + Long.toHexString(this.address) + "]";
    }
}
