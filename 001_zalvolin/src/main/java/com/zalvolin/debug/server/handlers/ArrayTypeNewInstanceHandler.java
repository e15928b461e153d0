package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.PacketProcessor;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads a long and an int, and dispatches to {@link PacketProcessor#arrayTypeNewInstance(long, int, PacketWriter)}. */
public final class ArrayTypeNewInstanceHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(PacketProcessor p, PacketReader r, PacketWriter w) {
    return p.arrayTypeNewInstance(r.readLong(), r.readInt(), w);
  }
}
