/*
 * Parses an event-request packet into an EventRequest and registers it with the host. The handler
 * reads an event kind, a suspend policy and an entry count, then one constraint per entry, with a
 * leading kind byte choosing the constraint type. If every entry parses, the request gets the next
 * id from this instance's counter, that id goes into the reply, and the host's registration code
 * is returned; an unrecognized kind stops parsing with error 99 and registers nothing.
 */
package com.zalvolin.debug.server.commands;

import com.zalvolin.debug.server.jdwp.DebugHost;
import com.zalvolin.debug.server.jdwp.EventRequest;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;
import com.zalvolin.debug.server.jdwp.ClassExcludeConstraint;
import com.zalvolin.debug.server.jdwp.ClassMatchConstraint;
import com.zalvolin.debug.server.jdwp.CountConstraint;
import com.zalvolin.debug.server.jdwp.ThreadOnlyConstraint;
import com.zalvolin.debug.server.jdwp.ClassOnlyConstraint;
import com.zalvolin.debug.server.jdwp.InstanceOnlyConstraint;
import com.zalvolin.debug.server.jdwp.LocationOnlyConstraint;
import com.zalvolin.debug.server.jdwp.ExceptionOnlyConstraint;
import com.zalvolin.debug.server.jdwp.FieldOnlyConstraint;
import com.zalvolin.debug.server.jdwp.StepConstraint;
import java.util.ArrayList;
import java.util.List;

public final class EventRequestSetCommand extends CommandHandler {
    /**
     * Shared by every packet this instance handles, so ids start at 0 and rise by one per parsed
     * request; nothing resets it, and past Integer.MAX_VALUE it wraps to negative.
     */
    private int nextId = 0;

    @Override
    protected final short handle(DebugHost host, PacketReader reader, PacketWriter writer) {
        short errorCode = 0;
        // Masking with 255 reads the byte as unsigned, so a byte of -1 becomes 255 rather than -1.
        int eventKind = reader.readByte() & 255;
        int suspendPolicy = reader.readByte() & 255;
        int length = reader.readInt();
        List values = new ArrayList<>();
        // A count of zero or below skips the loop, so the request is built with an empty
        // constraint list.
        if (length > 0) {
            // an unknown entry kind aborts reading the remaining entries
            readEntries:
            for (int i = 0; i < length; i++) {
                // The kind decides how many bytes follow: kind 1 reads one int, kind 7 a byte and
                // three longs, kind 10 a long and two ints; kind 2 and anything above 11 have no
                // case.
                int kind = reader.readByte() & 255;
                switch (kind) {
                    case 1:
                        values.add(new CountConstraint(reader.readInt()));
                        break;
                    case 3:
                        values.add(new ThreadOnlyConstraint(reader.readLong()));
                        break;
                    case 4:
                        values.add(new ClassOnlyConstraint(reader.readLong()));
                        break;
                    case 5:
                        values.add(new ClassMatchConstraint(reader.readString()));
                        break;
                    case 6:
                        values.add(new ClassExcludeConstraint(reader.readString()));
                        break;
                    case 7:
                        values.add(new LocationOnlyConstraint(reader.readByte(), reader.readLong(), reader.readLong(), reader.readLong()));
                        break;
                    case 8:
                        values.add(new ExceptionOnlyConstraint(reader.readLong(), reader.readByte() != 0, reader.readByte() != 0));
                        break;
                    case 9:
                        values.add(new FieldOnlyConstraint(reader.readLong(), reader.readLong()));
                        break;
                    case 10:
                        values.add(new StepConstraint(reader.readLong(), reader.readInt(), reader.readInt()));
                        break;
                    case 11:
                        values.add(new InstanceOnlyConstraint(reader.readLong()));
                        break;
                    default:
                        errorCode = 99;
                        break readEntries;
                }
            }
        }
        if (errorCode == 0) {
            // The id is used up before the host call, so it stays consumed even when the host
            // returns a nonzero code.
            EventRequest request = new EventRequest(this.nextId, eventKind, suspendPolicy, values);
            this.nextId++;
            writer.writeInt(request.getId());
            errorCode = host.setEventRequest(request);
        }
        return errorCode;
    }
}
