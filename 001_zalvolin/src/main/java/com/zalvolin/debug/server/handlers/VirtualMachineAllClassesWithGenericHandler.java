package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.PacketProcessor;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads no args and dispatches to {@link PacketProcessor#virtualMachineAllClassesWithGeneric(PacketWriter)}. */
public final class VirtualMachineAllClassesWithGenericHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(PacketProcessor p, PacketReader r, PacketWriter w) {
    return p.virtualMachineAllClassesWithGeneric(w);
  }
}
