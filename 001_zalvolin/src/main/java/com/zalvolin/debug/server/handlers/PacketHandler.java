package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.PacketProcessor;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/**
 * Interface for JDWP packet handlers. Each handler consumes its arguments off a
 * {@link PacketReader}, routes to a {@link PacketProcessor} and fills in the reply on a
 * {@link PacketWriter}.
 */
public interface PacketHandler {

  /** Handle one inbound packet read from {@code r}, writing the reply to {@code w}. */
  void handle(PacketProcessor p, PacketReader r, PacketWriter w);
}
