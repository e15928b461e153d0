package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads one long id and dispatches to {@link DebugHost#writeInterfaces(long, PacketWriter)}. */
public final class ReferenceTypeInterfacesHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    return p.writeInterfaces(r.readLong(), w);
  }
}
