package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.protocol.ClassExcludeModifier;
import com.zalvolin.debug.server.protocol.ClassMatchModifier;
import com.zalvolin.debug.server.protocol.ClassOnlyModifier;
import com.zalvolin.debug.server.protocol.CountModifier;
import com.zalvolin.debug.server.protocol.ExceptionOnlyModifier;
import com.zalvolin.debug.server.protocol.FieldOnlyModifier;
import com.zalvolin.debug.server.protocol.InstanceOnlyModifier;
import com.zalvolin.debug.server.protocol.LocationOnlyModifier;
import com.zalvolin.debug.server.protocol.PacketProcessor;
import com.zalvolin.debug.server.protocol.StepModifier;
import com.zalvolin.debug.server.protocol.ThreadOnlyModifier;
import com.zalvolin.debug.server.protocol.ValueListReply;
import com.zalvolin.debug.server.protocol.packet.PacketReader;
import com.zalvolin.debug.server.protocol.packet.PacketWriter;

import java.util.ArrayList;
import java.util.List;

public final class ValueListHandler extends AbstractPacketHandler {
    // counter for the ids given to the replies created here
    private int nextId = 0;

    @Override
    protected short dispatch(PacketProcessor packetProcessor,
            PacketReader reader, PacketWriter writer) {
        int threadId = reader.readByte() & 0xff;
        int frameNum = reader.readByte() & 0xff;
        int valueCount = reader.readInt();

        short errorCode = 0;
        List values = new ArrayList<>();
        if (valueCount > 0) {
            readvalues: for (int i = 0; i < valueCount; i++) {
                int type = reader.readByte() & 0xff;
                switch (type) {
                //@formatter:off
                case 1:  values.add(new CountModifier(reader.readInt())); break;
                case 3:  values.add(new ThreadOnlyModifier(reader.readLong())); break;
                case 4:  values.add(new ClassOnlyModifier(reader.readLong())); break;
                case 5:  values.add(new ClassMatchModifier(reader.readString())); break;
                case 6:  values.add(new ClassExcludeModifier(reader.readString())); break;
                case 7:  values.add(new LocationOnlyModifier(reader.readByte(), reader.readLong(), reader.readLong(), reader.readLong())); break;
                case 8:  values.add(new ExceptionOnlyModifier(reader.readLong(), reader.readByte() != 0, reader.readByte() != 0)); break;
                case 9:  values.add(new FieldOnlyModifier(reader.readLong(), reader.readLong())); break;
                case 10: values.add(new StepModifier(reader.readLong(), reader.readInt(), reader.readInt())); break;
                case 11: values.add(new InstanceOnlyModifier(reader.readLong())); break;
                //@formatter:on
                default:
                    errorCode = 99;
                    break readvalues;
                }
            }
        }

        if (errorCode == 0) {
            ValueListReply reply = new ValueListReply(nextId, threadId,
                    frameNum, values);
            nextId++;

            writer.writeInt(reply.getId());
            packetProcessor.register(reply);
        }

        return errorCode;
    }
}
