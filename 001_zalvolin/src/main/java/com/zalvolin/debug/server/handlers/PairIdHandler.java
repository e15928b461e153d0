package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.protocol.PacketProcessor;
import com.zalvolin.debug.server.protocol.packet.PacketReader;
import com.zalvolin.debug.server.protocol.packet.PacketWriter;

public final class PairIdHandler extends AbstractPacketHandler {
    @Override
    protected short dispatch(PacketProcessor packetProcessor,
            PacketReader reader, PacketWriter writer) {
        long id1 = reader.readLong();
        long id2 = reader.readLong();
		return packetProcessor.pairIdFirst(id1, id2, writer);
    }


}
