/*
 * Fails every request it is mapped to with error code 99 and reads none of its arguments.
 */
package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads nothing and returns the NOT_IMPLEMENTED (99) error code. */
public final class ReturnNotImplemented extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    // The base handler still copies the request id, so the reply matches its request.
    return 99;
  }
}
