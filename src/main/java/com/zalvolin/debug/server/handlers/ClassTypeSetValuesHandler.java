package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads one long id and hands the reader to {@link DebugHost#setFieldValues(long, PacketReader)} so the processor can read the remaining fields. */
public final class ClassTypeSetValuesHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    return p.setFieldValues(r.readLong(), r);
  }
}
