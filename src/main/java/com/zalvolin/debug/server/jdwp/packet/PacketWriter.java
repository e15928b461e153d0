/*
 * Builds the reply to one command: replyTo(id) starts it, the write methods append the data
 * (big-endian, ids as 8 bytes, strings as int length and UTF-8 bytes), and setErrorCode sends it:
 * the 11-byte header with the reply flag 0x80 and the error code, then the data if the code is 0.
 */
package com.zalvolin.debug.server.jdwp.packet;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import lombok.SneakyThrows;

public final class PacketWriter implements Closeable {
    private final ChannelWriter channelWriter;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final DataOutputStream data = new DataOutputStream(body);
    private int id;

    public PacketWriter(ChannelWriter channelWriter) {
        this.channelWriter = channelWriter;
    }

    public PacketWriter replyTo(int id) {
        this.id = id;
        body.reset();
        return this;
    }

    @SneakyThrows
    public void writeByte(byte value) {
        data.writeByte(value);
    }

    @SneakyThrows
    public void writeBoolean(boolean value) {
        data.writeBoolean(value);
    }

    @SneakyThrows
    public void writeShort(short value) {
        data.writeShort(value);
    }

    @SneakyThrows
    public void writeChar(char value) {
        data.writeChar(value);
    }

    @SneakyThrows
    public void writeInt(int value) {
        data.writeInt(value);
    }

    @SneakyThrows
    public void writeLong(long value) {
        data.writeLong(value);
    }

    public void writeId(long id) {
        writeLong(id);
    }

    @SneakyThrows
    public void writeFloat(float value) {
        data.writeFloat(value);
    }

    @SneakyThrows
    public void writeDouble(double value) {
        data.writeDouble(value);
    }

    @SneakyThrows
    public void writeString(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        data.writeInt(bytes.length);
        data.write(bytes);
    }

    @SneakyThrows
    public void setErrorCode(short errorCode) {
        byte[] bytes = errorCode == 0 ? body.toByteArray() : new byte[0];
        ByteBuffer packet = ByteBuffer.allocate(11 + bytes.length);
        packet.putInt(11 + bytes.length).putInt(id).put((byte) 0x80).putShort(errorCode).put(bytes);
        packet.flip();
        channelWriter.write(packet);
        body.reset();
    }

    @Override
    public void close() throws IOException {
        channelWriter.close();
    }
}
