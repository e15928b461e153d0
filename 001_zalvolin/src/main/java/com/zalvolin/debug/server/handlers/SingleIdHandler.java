package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.protocol.PacketProcessor;
import com.zalvolin.debug.server.protocol.packet.PacketReader;
import com.zalvolin.debug.server.protocol.packet.PacketWriter;

public final class SingleIdHandler extends AbstractPacketHandler {
    @Override
    protected short dispatch(PacketProcessor packetProcessor, PacketReader reader, PacketWriter writer) {
        long id = reader.readLong();
        return packetProcessor.singleId(id, writer);
    }
}
