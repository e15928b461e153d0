package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.PacketProcessor;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads no args and dispatches to {@link PacketProcessor#virtualMachineIdSizes(PacketWriter)}. */
public final class VirtualMachineIdSizesHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(PacketProcessor p, PacketReader r, PacketWriter w) {
    return p.virtualMachineIdSizes(w);
  }
}
