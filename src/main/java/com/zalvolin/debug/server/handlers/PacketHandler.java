package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.commands.CommandExecutor;
import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/**
 * Interface for JDWP packet handlers. Each handler consumes its arguments off a
 * {@link PacketReader}, routes to a {@link DebugHost} and fills in the reply on a
 * {@link PacketWriter}.
 */
public interface PacketHandler extends CommandExecutor {

  /** Handle one inbound packet read from {@code r}, writing the reply to {@code w}. */
  void handle(DebugHost p, PacketReader r, PacketWriter w);

  @Override
  default void execute(DebugHost p, PacketReader r, PacketWriter w) {
    handle(p, r, w);
  }
}
