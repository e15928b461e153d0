package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.PacketProcessor;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads one long id and hands the reader to {@link PacketProcessor#classTypeSetValues(long, PacketReader)} so the processor can read the remaining fields. */
public final class ClassTypeSetValuesHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(PacketProcessor p, PacketReader r, PacketWriter w) {
    return p.classTypeSetValues(r.readLong(), r);
  }
}
