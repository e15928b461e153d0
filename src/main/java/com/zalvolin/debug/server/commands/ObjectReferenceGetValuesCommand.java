/*
 * Reads an object id and a count of field ids, gathers the ids into a long array and has the host
 * write those fields' values into the reply.
 */
package com.zalvolin.debug.server.commands;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;
import java.util.ArrayList;
import java.util.List;

public final class ObjectReferenceGetValuesCommand extends CommandHandler {
    @Override
    protected final short handle(DebugHost host, PacketReader reader, PacketWriter writer) {
        long objectId = reader.readLong();
        int count = reader.readInt();
        List<Long> idList = new ArrayList<>();
        // A count of zero or below runs no iterations, and the host receives an empty array.
        for (int i = 0; i < count; i++) {
            idList.add(Long.valueOf(reader.readLong()));
        }
        long[] ids = new long[idList.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = idList.get(i).longValue();
        }
        return host.writeFieldValues(objectId, ids, writer);
    }
}
