/*
 * Feeds hand-built packet data straight into the decoders CommandTable looks up and compares the
 * resulting Node trees, mostly as text from toText(""). The IDSizes reply decoder sets Decoder's
 * static id widths, and the command decoders read them. Every test therefore relies on the @After
 * reset to 8 bytes.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Buffer;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.CommandTable;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Decoder;
import com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model.Node;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

public class DecoderRulesTest {

    @After
    public void resetIdSizes() {
        Decoder.setIdSizes(8, 8, 8, 8, 8);
    }

    private static Node decode(int set, int cmd, ByteBuffer data) {
        // The Buffer wraps the whole backing array, so its length is the allocation size, not the
        // write position. In the composite test the 200-byte buffer therefore carries zero bytes
        // past the last event.
        return CommandTable.commandDecoder(set, cmd).decode(new Buffer(data.array()));
    }

    @Test
    public void idWidthsComeFromTheIdSizesReply() {
        // ThreadReference.Frames with 4-byte object ids: thread, start frame, length
        CommandTable.replyDecoder(1, 7).decode(new Buffer(ByteBuffer.allocate(20).putInt(8).putInt(8).putInt(4).putInt(8).putInt(8).array()));
        assertEquals("ThreadObjectID: [ObjectId 9] 9\nStartFrame: 1\nLenght: 5\n",
                decode(11, 6, ByteBuffer.allocate(12).putInt(9).putInt(1).putInt(5)).toText(""));
        // a full 8-byte id keeps all its bits
        Decoder.setIdSizes(8, 8, 8, 8, 8);
        // 0x8000000000000001 prints as -9223372036854775807 because the top bit becomes the sign
        // of a signed long.
        assertEquals("ObjectID: [ObjectId -9223372036854775807] -9223372036854775807\n",
                decode(9, 1, ByteBuffer.allocate(8).putLong(0x8000000000000001L)).toText(""));
    }

    @Test
    public void invokeMethodReadsEachArgumentByItsTag() {
        // 60 bytes in all. The object, thread, class and method ids take 8 bytes each, then a
        // 4-byte argument count, then three tagged values: 'Z' with 1 byte, 'J' with 8, 'L' with
        // 8. The 4-byte options come last.
        ByteBuffer data = ByteBuffer.allocate(8 * 4 + 4 + 2 + 9 + 9 + 4)
                .putLong(21).putLong(1).putLong(30).putLong(40).putInt(3)
                .put((byte) 'Z').put((byte) 1).put((byte) 'J').putLong(-2).put((byte) 'L').putLong(77).putInt(3);
        // The method id is printed with the class id read just before it. Options value 3 is shown
        // as both of its bits.
        assertEquals("ObjectID: [ObjectId 21] 21\n"
                + "ThreadID: [ObjectId 1] 1\n"
                + "ClassID: [ReferenceTypeId 30] 30\n"
                + "MethodID: [MethodId 40 of ReferenceTypeId 30] 40\n"
                + "NumArgs: 3\n"
                + "    ArgValue: boolean true\n"
                + "    ArgValue: long -2\n"
                + "    ArgValue: object 77\n"
                + "Options: 3 (INVOKE_SINGLE_THREADED INVOKE_NONVIRTUAL)\n", decode(9, 6, data).toText(""));
    }

    @Test
    public void compositeEventsOfSeveralKinds() {
        byte[] sig = "LFoo;".getBytes(StandardCharsets.UTF_8);
        // The data opens with suspend policy 1 and an event count of 3. Each event then starts
        // with its kind byte and a 4-byte request id, with ids read at the 8-byte width.
        ByteBuffer data = ByteBuffer.allocate(200).put((byte) 1).putInt(3)
                // CLASS_PREPARE: thread, type tag, type id, signature, status
                .put((byte) 8).putInt(1).putLong(2).put((byte) 1).putLong(3).putInt(sig.length).put(sig).putInt(7)
                // FIELD_MODIFICATION writing int 42: thread, location, tag, type, field, object, value
                .put((byte) 21).putInt(2).putLong(2).put((byte) 1).putLong(3).putLong(4).putLong(5)
                .put((byte) 1).putLong(3).putLong(6).put((byte) 'L').putLong(8).put((byte) 'I').putInt(42)
                // THREAD_START, read from where the int value ends
                .put((byte) 6).putInt(3).putLong(9);
        Node events = decode(64, 100, data).getChildren().get(1);
        assertEquals(3, events.getChildren().size());

        Node prepare = events.getChildren().get(0);
        assertEquals("RefTypeSignature: LFoo;\n", prepare.getChildren().get(3).toText(""));
        assertEquals("Status: 7 (VERIFIED PREPARED INITIALIZED)\n", prepare.getChildren().get(4).toText(""));

        Node valueSet = events.getChildren().get(1).getChildren().get(6);
        assertEquals("ValueSet:", valueSet.getLabel().getText());
        assertNull("a written int is no object id", valueSet.getLabel().getId());
        assertEquals("int 42", valueSet.getValue().toString());

        assertEquals("EventKind: 6 (THREAD_START)\n    ThreadID: [ObjectId 9] 9\n", events.getChildren().get(2).toText(""));
    }
}
