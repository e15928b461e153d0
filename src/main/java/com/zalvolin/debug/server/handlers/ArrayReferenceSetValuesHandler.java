package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads a long and two ints, and dispatches to {@link DebugHost#setArrayElements(long, int, int, PacketReader)}. */
public final class ArrayReferenceSetValuesHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    return p.setArrayElements(r.readLong(), r.readInt(), r.readInt(), r);
  }
}
