/*
 * Takes nothing from the packet; writeClassPaths writes the reply body, and its short result
 * becomes the reply error code once the request id is copied.
 */
package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads no args and dispatches to {@link DebugHost#writeClassPaths(PacketWriter)}. */
public final class VirtualMachineClassPathsHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    return p.writeClassPaths(w);
  }
}
