package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/**
 * Skips one long, then reads a long, a count {@code n}, then {@code n} (int, byte) pairs, and
 * dispatches to {@link DebugHost#writeStackValues(long, int[], PacketWriter)}. The tag
 * bytes are read but not passed on.
 */
public final class StackFrameGetValuesHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    r.readLong();
    long frameId = r.readLong();
    int size = r.readInt();
    int[] slots = new int[size];
    byte[] tags = new byte[size];
    for (int i = 0; i < size; i++) {
      slots[i] = r.readInt();
      tags[i] = r.readByte();
    }
    return p.writeStackValues(frameId, slots, w);
  }
}
