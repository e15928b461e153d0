/*
 * Takes no arguments; writeVersion writes the reply body, and its short return value becomes the
 * reply error code after the request id is copied.
 */
package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads no args and dispatches to {@link DebugHost#writeVersion(PacketWriter)}. */
public final class VirtualMachineVersionHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    return p.writeVersion(w);
  }
}
