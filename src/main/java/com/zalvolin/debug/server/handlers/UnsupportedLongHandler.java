/*
 * Consumes the single long argument so the packet is fully read, then always returns error code
 * 99, NOT_IMPLEMENTED.
 */
package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

public final class UnsupportedLongHandler extends AbstractPacketHandler {

    @Override
    protected short dispatch(DebugHost packetProcessor,
            PacketReader reader, PacketWriter writer) {
        reader.readLong(); // read 1 long parameter and ignore it
        return 99;
    }

}
