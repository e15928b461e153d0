package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.PacketProcessor;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads one long id and dispatches to {@link PacketProcessor#threadReferenceOwnedMonitors(long, PacketWriter)}. */
public final class ThreadReferenceOwnedMonitorsHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(PacketProcessor p, PacketReader r, PacketWriter w) {
    return p.threadReferenceOwnedMonitors(r.readLong(), w);
  }
}
