package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/**
 * 
 * A generic handler for packets that send one object ID; the ID and the
 * reader are handed on to the packet processor
 * 
 */
public final class ObjectReferenceSetValuesHandler extends AbstractPacketHandler {

	@Override
	protected short dispatch(DebugHost packetProcessor,
			PacketReader reader, PacketWriter writer) {
		long id = reader.readLong();
		return packetProcessor.setObjectFieldValues(id, reader);
	}

}
