package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/**
 * Handler for packets that are not supported: it responds with a packet
 * that has NOT_IMPLEMENTED (99) as the error code.
 */
public final class ErrorReplyHandler implements PacketHandler {

    @Override
    public void handle(DebugHost packetProcessor, PacketReader reader,
            PacketWriter writer) {
        reader.skipRemaining();
        
        // respond with an error packet with the right id
        writer.replyTo(reader.getPacketId())
            .setErrorCode((short) 99);
    }

}
