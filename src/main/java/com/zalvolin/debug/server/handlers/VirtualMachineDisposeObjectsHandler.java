package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

/**
 * Reads and discards a count-prefixed list of (long, int) pairs, then returns the
 * NOT_IMPLEMENTED (99) error code.
 */
public final class VirtualMachineDisposeObjectsHandler extends AbstractPacketHandler {
  @Override
  protected final short dispatch(DebugHost p, PacketReader r, PacketWriter w) {
    int size = r.readInt();
    long[] objectIds = new long[size];
    int[] refCounts = new int[size];
    for (int i = 0; i < size; i++) {
      objectIds[i] = r.readLong();
      refCounts[i] = r.readInt();
    }
    return 99;
  }
}
