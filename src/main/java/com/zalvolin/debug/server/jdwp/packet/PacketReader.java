/*
 * Reads one JDWP command packet at a time: the 11-byte header (length, id, flags, command set,
 * command), then the rest of the packet into a buffer that the read methods take from
 * (big-endian, ids as 8 bytes, strings as int length and UTF-8 bytes).
 */
package com.zalvolin.debug.server.jdwp.packet;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;

public final class PacketReader implements Closeable {
    private final ReadableByteChannel channel;
    /**
     * This buffer is reused for every packet and is cleared at the start of each readPacket call.
     */
    private final ByteBuffer header = ByteBuffer.allocate(11);
    private ByteBuffer data = ByteBuffer.allocate(0);
    private int length;
    private int id;
    private int commandSet;
    private int command;

    public PacketReader(ReadableByteChannel channel) {
        this.channel = channel;
    }

    /**
     * Blocks until one whole packet has been read. Any unread data from the previous packet is
     * dropped because data is replaced, so callers must finish reading a packet before calling
     * again.
     */
    public void readPacket() throws IOException {
        header.clear();
        readFully(header);
        header.flip();
        length = header.getInt();
        id = header.getInt();
        // The flags byte is skipped without being checked.
        header.get();
        commandSet = header.get() & 0xff;
        command = header.get() & 0xff;
        // The length field counts the header, so a length of 19 leaves 8 data bytes, and a length
        // below 11 makes allocate throw IllegalArgumentException.
        data = ByteBuffer.allocate(length - 11);
        readFully(data);
        data.flip();
    }

    /**
     * A channel read may fill only part of the buffer, so this loops until the buffer is full. End
     * of stream throws EOFException, and the bytes read before it stay consumed.
     */
    private void readFully(ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new EOFException();
            }
        }
    }

    public int length() {
        return length;
    }

    public int id() {
        return id;
    }

    public int getPacketId() {
        return id;
    }

    public int commandSet() {
        return commandSet;
    }

    public int command() {
        return command;
    }

    public byte readByte() {
        return data.get();
    }

    public boolean readBoolean() {
        return data.get() != 0;
    }

    public short readShort() {
        return data.getShort();
    }

    public char readChar() {
        return data.getChar();
    }

    public int readInt() {
        return data.getInt();
    }

    public long readLong() {
        return data.getLong();
    }

    public float readFloat() {
        return data.getFloat();
    }

    public double readDouble() {
        return data.getDouble();
    }

    /**
     * The int prefix gives the UTF-8 byte count. Reading past the packet's data throws
     * BufferUnderflowException, as every read method here does.
     */
    public String readString() {
        byte[] bytes = new byte[data.getInt()];
        data.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public void skipRemaining() {
        data.position(data.limit());
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
