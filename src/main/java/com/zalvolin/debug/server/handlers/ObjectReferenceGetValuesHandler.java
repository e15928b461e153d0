/*
 * Reads an object id and a count-prefixed list of field ids, then has the host write those fields'
 * values.
 */
package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

public final class ObjectReferenceGetValuesHandler extends AbstractPacketHandler {

    @Override
    protected short dispatch(DebugHost packetProcessor,
            PacketReader reader, PacketWriter writer) {
    	long objectId = reader.readLong();
        final int length = reader.readInt();
        
        // A negative count makes this allocation throw NegativeArraySizeException before any id is
        // read.
        final long[] ids = new long[length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = reader.readLong();
        }
        return packetProcessor.writeFieldValues(objectId, ids, writer);
    }

}
