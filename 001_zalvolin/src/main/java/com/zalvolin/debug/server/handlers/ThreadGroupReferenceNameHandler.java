package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.PacketProcessor;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads one long id and dispatches to {@link PacketProcessor#threadGroupReferenceName(long, PacketWriter)}. */
public final class ThreadGroupReferenceNameHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(PacketProcessor p, PacketReader r, PacketWriter w) {
    return p.threadGroupReferenceName(r.readLong(), w);
  }
}
