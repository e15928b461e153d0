package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/**
 * Alternative handler for unimplemented functions that take a single long,
 * try to read one long from the stream and return NOT_IMPLEMENTED as the response
 *
 */
public final class UnsupportedReadLongAltHandler extends AbstractPacketHandler {

    @Override
    protected short dispatch(DebugHost packetProcessor,
            PacketReader reader, PacketWriter writer) {
        reader.readLong(); // read 1 long parameter and ignore it
        return 99;
    }

}
