package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.protocol.PacketProcessor;
import com.zalvolin.debug.server.protocol.packet.PacketReader;
import com.zalvolin.debug.server.protocol.packet.PacketWriter;

public final class IdHandler extends AbstractPacketHandler {
    @Override
    protected short dispatch(PacketProcessor packetProcessor, PacketReader reader, PacketWriter writer) {
        long id1 = reader.readLong();
        return packetProcessor.id(id1, writer);
    }
}
