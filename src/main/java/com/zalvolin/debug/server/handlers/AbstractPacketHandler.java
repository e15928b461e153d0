package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/**
 * Skeleton for the common "read the args, call one processor method" shape. The base handler
 * copies the request id into the reply, then stores the error code returned by
 * {@link #dispatch} in the reply.
 */
public abstract class AbstractPacketHandler implements PacketHandler {

  @Override
  public final void handle(DebugHost p, PacketReader r, PacketWriter w) {
    w.replyTo(r.getPacketId());
    short err = dispatch(p, r, w);
    w.setErrorCode(err);
  }

  /** Read request args from {@code r} and dispatch to the matching {@link DebugHost} method. */
  protected abstract short dispatch(DebugHost p, PacketReader r, PacketWriter w);
}
