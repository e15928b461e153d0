/*
 * Answers a static-field-values request for one reference type by collecting its field ids and
 * leaving the reply to the host.
 */
package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/** Reads a long, a long[], and dispatches to {@link DebugHost#writeStaticFieldValues(long, long[], PacketWriter)}. */
public final class ReferenceTypeGetValuesHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    long refTypeId = r.readLong();
    // The int read for the array size is the field count and must precede the loop that reads the
    // ids; a negative count throws NegativeArraySizeException.
    long[] fieldIds = new long[r.readInt()];
    for (int i = 0; i < fieldIds.length; i++) {
      fieldIds[i] = r.readLong();
    }
    return p.writeStaticFieldValues(refTypeId, fieldIds, w);
  }
}
