/*
 * Decodes an invoke-on-object packet: four ids, a count of tagged arguments, then an options int,
 * passed with parallel tag and value arrays to the host.
 */
package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

public final class ObjectReferenceInvokeMethodHandler extends AbstractPacketHandler {
    @Override
    protected short dispatch(DebugHost packetProcessor,
    		PacketReader reader,
    		PacketWriter writer) {
        final long objectId = reader.readLong();
        final long threadId = reader.readLong();
        final long classId = reader.readLong();
        final long methodId = reader.readLong();
        
        final int amountOfValues = reader.readInt();
        
        // Both arrays are sized from the count up front, so tags[i] describes values[i]; a
        // negative count throws NegativeArraySizeException here.
        final byte[] tags = new byte[amountOfValues];
        final Object[] values = new Object[amountOfValues];
        
        // read the tagged objects
        for (int i = 0; i < amountOfValues; i++) {
            // read the tag
            final byte tag = reader.readByte();
            tags[i] = tag;
            
            // read the object
            if (tag == 'V') {
            	values[i] = null;
            } else if (tag == 'Z') {
                values[i] = reader.readBoolean();
            } else if (tag == 'B') {
                values[i] = reader.readByte();
            } else if (tag == 'C') {
                values[i] = reader.readChar();
            } else if (tag == 'S') {
            	values[i] = reader.readShort();
            } else if (tag == 'I') {
                values[i] = reader.readInt();
            } else if (tag == 'F') {
                values[i] = reader.readFloat();
            } else if (tag == 'D') {
                values[i] = reader.readDouble();
            } else {
                // longs and all other tags are read as longs
                values[i] = reader.readLong();
            }
        }
        
        // The options int comes after the last argument, so it is read here, once the loop has
        // consumed every value.
        return packetProcessor.invokeMethodOnObject(objectId, threadId, classId, methodId, tags, values, reader.readInt(), writer);
    }
}
