/*
 * Rejects every command with an error reply and discards the request body unread.
 */
package com.zalvolin.debug.server.commands;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

public final class UnsupportedExecutor implements CommandExecutor {
    @Override
    public final void execute(DebugHost host, PacketReader reader, PacketWriter writer) {
        reader.skipRemaining();
        // The reply reuses the request's packet id and always carries error code 99.
        writer.replyTo(reader.getPacketId()).setErrorCode((short) 99);
    }
}
