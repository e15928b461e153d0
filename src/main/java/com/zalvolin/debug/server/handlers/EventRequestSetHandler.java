/*
 * Parses an event-request packet into constraints and registers the resulting EventRequest with
 * the host. Kind and policy bytes are read unsigned, then a counted list of entries whose leading
 * kind byte picks the constraint and how many bytes follow. On success the request takes the next
 * id from this instance's counter, the id is written to the reply, and 0 is returned whatever
 * setEventRequest returns; an unknown kind ends parsing with 99 and nothing registered.
 */
package com.zalvolin.debug.server.handlers;

import com.zalvolin.debug.server.jdwp.ClassExcludeConstraint;
import com.zalvolin.debug.server.jdwp.ClassMatchConstraint;
import com.zalvolin.debug.server.jdwp.ClassOnlyConstraint;
import com.zalvolin.debug.server.jdwp.CountConstraint;
import com.zalvolin.debug.server.jdwp.ExceptionOnlyConstraint;
import com.zalvolin.debug.server.jdwp.FieldOnlyConstraint;
import com.zalvolin.debug.server.jdwp.InstanceOnlyConstraint;
import com.zalvolin.debug.server.jdwp.LocationOnlyConstraint;
import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.StepConstraint;
import com.zalvolin.debug.server.jdwp.ThreadOnlyConstraint;
import com.zalvolin.debug.server.jdwp.EventRequest;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

import java.util.ArrayList;
import java.util.List;

public final class EventRequestSetHandler extends AbstractPacketHandler {
    // counter for the ids given to the requests created here
    private int nextId = 0;

    @Override
    protected short dispatch(DebugHost packetProcessor,
            PacketReader reader, PacketWriter writer) {
        // Masking with 0xff reads the byte as unsigned, so -1 becomes 255.
        int eventKind = reader.readByte() & 0xff;
        int suspendPolicy = reader.readByte() & 0xff;
        int valueCount = reader.readInt();

        short errorCode = 0;
        List values = new ArrayList<>();
        // A count of zero or below reads no entries, and the request still gets built with an
        // empty list.
        if (valueCount > 0) {
            readvalues: for (int i = 0; i < valueCount; i++) {
                int type = reader.readByte() & 0xff;
                switch (type) {
                //@formatter:off
                case 1:  values.add(new CountConstraint(reader.readInt())); break;
                case 3:  values.add(new ThreadOnlyConstraint(reader.readLong())); break;
                case 4:  values.add(new ClassOnlyConstraint(reader.readLong())); break;
                case 5:  values.add(new ClassMatchConstraint(reader.readString())); break;
                case 6:  values.add(new ClassExcludeConstraint(reader.readString())); break;
                case 7:  values.add(new LocationOnlyConstraint(reader.readByte(), reader.readLong(), reader.readLong(), reader.readLong())); break;
                case 8:  values.add(new ExceptionOnlyConstraint(reader.readLong(), reader.readByte() != 0, reader.readByte() != 0)); break;
                case 9:  values.add(new FieldOnlyConstraint(reader.readLong(), reader.readLong())); break;
                case 10: values.add(new StepConstraint(reader.readLong(), reader.readInt(), reader.readInt())); break;
                case 11: values.add(new InstanceOnlyConstraint(reader.readLong())); break;
                //@formatter:on
                default:
                    // Kind 2 and any kind above 11 land here, leaving this entry's payload and
                    // every later entry unread.
                    errorCode = 99;
                    break readvalues;
                }
            }
        }

        if (errorCode == 0) {
            EventRequest request = new EventRequest(nextId, eventKind,
                    suspendPolicy, values);
            // The counter moves only when a request is built, so a rejected packet leaves the next
            // id unchanged.
            nextId++;

            writer.writeInt(request.getId());
            packetProcessor.setEventRequest(request);
        }

        return errorCode;
    }
}
