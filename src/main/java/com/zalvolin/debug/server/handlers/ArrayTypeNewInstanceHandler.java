package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads a long and an int, and dispatches to {@link DebugHost#writeNewArray(long, int, PacketWriter)}. */
public final class ArrayTypeNewInstanceHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    return p.writeNewArray(r.readLong(), r.readInt(), w);
  }
}
