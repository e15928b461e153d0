/*
 * Reads only the object id and passes the reader on, still positioned after it, so the host
 * consumes the remaining values itself.
 */
package com.zalvolin.debug.server.commands;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

public final class ObjectReferenceSetValuesCommand extends CommandHandler {
    @Override
    protected final short handle(DebugHost host, PacketReader reader, PacketWriter writer) {
        return host.setObjectFieldValues(reader.readLong(), reader);
    }
}
