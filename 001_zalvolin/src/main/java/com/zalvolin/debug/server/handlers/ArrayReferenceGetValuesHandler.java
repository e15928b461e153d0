package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.PacketProcessor;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads a long and two ints, and dispatches to {@link PacketProcessor#arrayReferenceGetValues(long, int, int, PacketWriter)}. */
public final class ArrayReferenceGetValuesHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(PacketProcessor p, PacketReader r, PacketWriter w) {
    return p.arrayReferenceGetValues(r.readLong(), r.readInt(), r.readInt(), w);
  }
}
