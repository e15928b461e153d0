package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.PacketProcessor;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads a long, a long[], and dispatches to {@link PacketProcessor#referenceTypeGetValues(long, long[], PacketWriter)}. */
public final class DispatchLongArray extends AbstractPacketHandler {
  @Override
  protected final short dispatch(PacketProcessor p, PacketReader r, PacketWriter w) {
    long refTypeId = r.readLong();
    long[] fieldIds = new long[r.readInt()];
    for (int i = 0; i < fieldIds.length; i++) {
      fieldIds[i] = r.readLong();
    }
    return p.referenceTypeGetValues(refTypeId, fieldIds, w);
  }
}
