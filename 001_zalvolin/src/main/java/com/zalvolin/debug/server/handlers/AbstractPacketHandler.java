package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.PacketProcessor;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/**
 * Skeleton for the common "read the args, call one processor method" shape. The base handler
 * copies the request id into the reply, then stores the error code returned by
 * {@link #dispatch} in the reply.
 */
public abstract class AbstractPacketHandler implements PacketHandler {

  @Override
  public final void handle(PacketProcessor p, PacketReader r, PacketWriter w) {
    w.setId(r.getId());
    short err = dispatch(p, r, w);
    w.setErrorCode(err);
  }

  /** Read request args from {@code r} and dispatch to the matching {@link PacketProcessor} method. */
  protected abstract short dispatch(PacketProcessor p, PacketReader r, PacketWriter w);
}
