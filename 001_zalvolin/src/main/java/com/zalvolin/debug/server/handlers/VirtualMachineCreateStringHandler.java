package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.PacketProcessor;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads a string and dispatches to {@link PacketProcessor#virtualMachineCreateString(String, PacketWriter)}. */
public final class VirtualMachineCreateStringHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(PacketProcessor p, PacketReader r, PacketWriter w) {
    return p.virtualMachineCreateString(r.readString(), w);
  }
}
