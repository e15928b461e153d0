package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.PacketProcessor;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads a string and dispatches to {@link PacketProcessor#virtualMachineClassesBySignature(String, PacketWriter)}. */
public final class VirtualMachineClassesBySignatureHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(PacketProcessor p, PacketReader r, PacketWriter w) {
    return p.virtualMachineClassesBySignature(r.readString(), w);
  }
}
