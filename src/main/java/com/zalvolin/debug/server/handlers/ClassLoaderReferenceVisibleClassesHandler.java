/*
 * Answers with whatever writeAllClassesWithLoaders writes, whichever id the request names.
 */
package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/**
 * Reads and discards one long, then dispatches to
 * {@link DebugHost#writeAllClassesWithLoaders(PacketWriter)}.
 */
public final class ClassLoaderReferenceVisibleClassesHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    // The leading long id is consumed only to move the reader on, and its value is never passed to
    // the host.
    r.readLong();
    return p.writeAllClassesWithLoaders(w);
  }
}
