package com.zalvolin.debug.server.commands;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

// Replies to the command with the error code handle() returns and the data it wrote.
public abstract class CommandHandler implements CommandExecutor {
    @Override
    public final void execute(DebugHost host, PacketReader reader, PacketWriter writer) {
        writer.replyTo(reader.getPacketId());
        writer.setErrorCode(handle(host, reader, writer));
    }

    protected abstract short handle(DebugHost host, PacketReader reader, PacketWriter writer);
}
