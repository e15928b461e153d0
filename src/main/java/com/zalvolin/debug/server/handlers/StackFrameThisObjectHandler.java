package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/**
 * Reads and skips one long, then reads one long id and dispatches to
 * {@link DebugHost#writeThisObject(long, PacketWriter)}.
 */
public final class StackFrameThisObjectHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    r.readLong();
    return p.writeThisObject(r.readLong(), w);
  }
}
