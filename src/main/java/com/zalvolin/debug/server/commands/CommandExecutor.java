/*
 * Defines the one operation that handles a debug command, given the host, a request reader and a
 * reply writer.
 */
package com.zalvolin.debug.server.commands;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

public interface CommandExecutor {
    void execute(DebugHost debugHost, PacketReader packetReader, PacketWriter packetWriter);
}
