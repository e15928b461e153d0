/*
 * The event writer the server hands to its DebugHost: event packets go out on the connection's
 * ChannelWriter, between the replies.
 */
package com.zalvolin.debug.server.jdwp.packet;

import com.zalvolin.debug.server.jdwp.io.CommandWriter;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class ReplyChannel extends CommandWriter {
    private final ChannelWriter channelWriter;

    public ReplyChannel(ChannelWriter channelWriter) {
        this.channelWriter = channelWriter;
    }

    @Override
    protected void send(ByteBuffer packet) throws IOException {
        channelWriter.write(packet);
    }
}
