package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.protocol.PacketProcessor;
import com.zalvolin.debug.server.protocol.packet.PacketReader;
import com.zalvolin.debug.server.protocol.packet.PacketWriter;

public final class UnsupportedLongHandler extends AbstractPacketHandler {

    @Override
    protected short dispatch(PacketProcessor packetProcessor,
            PacketReader reader, PacketWriter writer) {
        reader.readLong(); // read 1 long parameter and ignore it
        return 99;
    }

}
