/*
 * Reads a class id and then a method id and passes both, with the writer, to the host, which
 * writes the generic variable table and picks the error code.
 */
package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

public final class MethodVariableTableWithGenericHandler extends AbstractPacketHandler {
	@Override
	protected short dispatch(DebugHost packetProcessor,
			PacketReader reader, PacketWriter writer) {
		long classId = reader.readLong();
		long methodId = reader.readLong();
		return packetProcessor.writeVariableTableWithGeneric(classId, methodId, writer);
	}

}
