/*
 * Writes JDWP event packets: begin() starts the body in a buffer of the calling thread, the write
 * methods append to it (big-endian, ids as 8 bytes, strings as int length and UTF-8 bytes), and
 * end() sends it as a command packet of command set 64, command 100 (Event.Composite).
 */
package com.zalvolin.debug.server.jdwp.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CommandWriter {
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final ThreadLocal<ByteArrayOutputStream> body = ThreadLocal.withInitial(ByteArrayOutputStream::new);

    /** Sends one whole packet. */
    protected abstract void send(ByteBuffer packet) throws IOException;

    private DataOutputStream data() {
        return new DataOutputStream(body.get());
    }

    public void begin() {
        body.get().reset();
    }

    public void writeByte(byte value) throws IOException {
        data().writeByte(value);
    }

    public void writeBoolean(boolean value) throws IOException {
        data().writeBoolean(value);
    }

    public void writeShort(short value) throws IOException {
        data().writeShort(value);
    }

    public void writeChar(char value) throws IOException {
        data().writeChar(value);
    }

    public void writeInt(int value) throws IOException {
        data().writeInt(value);
    }

    public void writeLong(long value) throws IOException {
        data().writeLong(value);
    }

    public void writeId(long id) throws IOException {
        data().writeLong(id);
    }

    public void writeFloat(float value) throws IOException {
        data().writeFloat(value);
    }

    public void writeDouble(double value) throws IOException {
        data().writeDouble(value);
    }

    public void writeString(String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        data().writeInt(bytes.length);
        data().write(bytes);
    }

    public void end() throws IOException {
        byte[] data = body.get().toByteArray();
        ByteBuffer packet = ByteBuffer.allocate(11 + data.length);
        packet.putInt(11 + data.length).putInt(nextId.getAndIncrement()).put((byte) 0).put((byte) 64).put((byte) 100).put(data);
        packet.flip();
        send(packet);
    }
}
