package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/**
 * Reads three longs, an int count, {@code count} (tag byte + value) pairs and a trailing int, and
 * dispatches to {@link DebugHost#newInstance(long, long, long, byte[], Object[], int, PacketWriter)}.
 */
public final class ClassTypeNewInstanceHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    long classId = r.readLong();
    long threadId = r.readLong();
    long methodId = r.readLong();
    int size = r.readInt();
    byte[] tags = new byte[size];
    Object[] values = new Object[size];
    for (int i = 0; i < size; i++) {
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
    int options = r.readInt();
    return p.newInstance(classId, threadId, methodId, tags, values, options, w);
  }
}
