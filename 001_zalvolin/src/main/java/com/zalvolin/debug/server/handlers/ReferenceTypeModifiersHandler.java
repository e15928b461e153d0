package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.PacketProcessor;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads one long id and dispatches to {@link PacketProcessor#referenceTypeModifiers(long, PacketWriter)}. */
public final class ReferenceTypeModifiersHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(PacketProcessor p, PacketReader r, PacketWriter w) {
    return p.referenceTypeModifiers(r.readLong(), w);
  }
}
