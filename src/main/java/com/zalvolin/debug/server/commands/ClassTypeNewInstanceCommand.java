/*
 * Decodes a constructor call request: class, thread and method ids, a count, then that many
 * values, each preceded by a type tag that picks how many bytes are read and how the value is
 * boxed. Tags and values end up in two parallel arrays, and the trailing options int is read last.
 * host.newInstance gets them all and returns the short reply status.
 */
package com.zalvolin.debug.server.commands;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;
import java.util.ArrayList;
import java.util.List;

public final class ClassTypeNewInstanceCommand extends CommandHandler {
    @Override
    protected final short handle(DebugHost host, PacketReader reader, PacketWriter writer) {
        long classId = reader.readLong();
        long threadId = reader.readLong();
        long methodId = reader.readLong();
        int count = reader.readInt();
        List<Byte> tagList = new ArrayList<>();
        List<Object> valueList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            byte tag = reader.readByte();
            Object value;
            // 90, 66, 83, 67 and 73 are the ASCII letters Z, B, S, C and I: boolean, byte, short,
            // char and int.
            if (tag == 90) {
                value = Boolean.valueOf(reader.readBoolean());
            } else if (tag == 66) {
                value = Byte.valueOf(reader.readByte());
            } else if (tag == 83) {
                value = Short.valueOf(reader.readShort());
            } else if (tag == 67) {
                value = Character.valueOf(reader.readChar());
            } else if (tag == 73) {
                value = Integer.valueOf(reader.readInt());
            } else if (tag == 74 || tag == 70 || tag == 68 || tag == 86) {
                value = null;
                if (tag == 70) {
                    value = Float.valueOf(reader.readFloat());
                } else if (tag == 68) {
                    value = Double.valueOf(reader.readDouble());
                } else if (tag == 86) {
                    // 'V' (86) reads nothing; 'F' (70), 'D' (68) and 'J' (74) read a float, double
                    // and long.
                    value = null;
                } else if (tag == 74) {
                    value = Long.valueOf(reader.readLong());
                }
            } else {
                // Any unlisted tag is taken to be followed by an 8-byte object id.
                value = Long.valueOf(reader.readLong());
            }
            tagList.add(Byte.valueOf(tag));
            valueList.add(value);
        }
        byte[] tags = new byte[tagList.size()];
        for (int i = 0; i < tags.length; i++) {
            tags[i] = tagList.get(i).byteValue();
        }
        Object[] values = valueList.toArray();
        // The options int comes after every argument, so this read must stay after the loop.
        return host.newInstance(classId, threadId, methodId, tags, values, reader.readInt(), writer);
    }
}
