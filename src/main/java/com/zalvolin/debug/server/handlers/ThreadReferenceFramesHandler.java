package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads a long and two ints, and dispatches to {@link DebugHost#writeThreadFrames(long, int, int, PacketWriter)}. */
public final class ThreadReferenceFramesHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    return p.writeThreadFrames(r.readLong(), r.readInt(), r.readInt(), w);
  }
}
