/*
 * Reads one string from the packet and hands it to createString along with the writer; the host
 * writes the reply body and returns the error code.
 */
package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads a string and dispatches to {@link DebugHost#createString(String, PacketWriter)}. */
public final class VirtualMachineCreateStringHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    return p.createString(r.readString(), w);
  }
}
