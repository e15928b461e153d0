package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.PacketProcessor;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads a long and two ints, and dispatches to {@link PacketProcessor#threadReferenceFrames(long, int, int, PacketWriter)}. */
public final class ThreadReferenceFramesHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(PacketProcessor p, PacketReader r, PacketWriter w) {
    return p.threadReferenceFrames(r.readLong(), r.readInt(), r.readInt(), w);
  }
}
