/*
 * The output side of one connection, shared by the replies (reader thread) and the events
 * (debugger threads): each packet is written whole under the lock.
 */
package com.zalvolin.debug.server.jdwp.packet;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public final class ChannelWriter implements Closeable {
    private final WritableByteChannel channel;

    public ChannelWriter(WritableByteChannel channel) {
        this.channel = channel;
    }

    public synchronized void write(ByteBuffer packet) throws IOException {
        while (packet.hasRemaining()) {
            channel.write(packet);
        }
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
