package com.zalvolin.debug.server.commands;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.protocol.packet.PacketReader;
import com.zalvolin.debug.server.protocol.packet.PacketWriter;

public final class IdDispatchAltCommand extends CommandHandler {
    @Override
    protected final short handle(DebugHost host, PacketReader reader, PacketWriter writer) {
        return host.handleIdDispatchAlt(reader.readLong(), writer);
    }
}
