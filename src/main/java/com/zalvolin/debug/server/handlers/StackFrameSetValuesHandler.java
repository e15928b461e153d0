package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/**
 * Skips one long, then reads a long, a count {@code n}, then {@code n} (int slot, tag, value)
 * entries, and dispatches to {@link DebugHost#setStackValues(long, int[], Object[])}.
 * The tag bytes are read but not passed on.
 */
public final class StackFrameSetValuesHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    r.readLong();
    long frameId = r.readLong();
    int size = r.readInt();
    int[] slots = new int[size];
    byte[] tags = new byte[size];
    Object[] values = new Object[size];
    for (int i = 0; i < size; i++) {
      slots[i] = r.readInt();
      byte tag = r.readByte();
      tags[i] = tag;
      if (tag == 'Z') {
        values[i] = r.readBoolean();
      } else if (tag == 'B') {
        values[i] = r.readByte();
      } else if (tag == 'S') {
        values[i] = r.readShort();
      } else if (tag == 'C') {
        values[i] = r.readChar();
      } else if (tag == 'I') {
        values[i] = r.readInt();
      } else if (tag == 'J') {
        values[i] = r.readLong();
      } else if (tag == 'F') {
        values[i] = r.readFloat();
      } else if (tag == 'D') {
        values[i] = r.readDouble();
      } else if (tag == 'V') {
        values[i] = null;
      } else {
        // every other tag carries an object id
        values[i] = r.readLong();
      }
    }
    return p.setStackValues(frameId, slots, values);
  }
}
