package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/**
 * Reads and discards one byte, then reads one int id and dispatches to
 * {@link DebugHost#clearEventRequest(int)}.
 */
public final class EventRequestClearHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    r.readByte();
    return p.clearEventRequest(r.readInt());
  }
}
