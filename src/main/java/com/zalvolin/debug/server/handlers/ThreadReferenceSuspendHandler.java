/*
 * Suspends one thread by id; suspendThread gets no writer, so the reply holds only the copied
 * request id and the returned error code.
 */
package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads one long id and dispatches to {@link DebugHost#suspendThread(long)}. */
public final class ThreadReferenceSuspendHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    return p.suspendThread(r.readLong());
  }
}
