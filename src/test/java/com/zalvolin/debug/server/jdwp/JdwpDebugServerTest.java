package com.zalvolin.debug.server.jdwp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// JDWP over a loopback socket, through JdwpDebugServer and its command table.
public class JdwpDebugServerTest {
    private RecordingHost host;
    private JdwpDebugServer server;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private int nextId = 1;

    @Before
    public void connect() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        host = new RecordingHost();
        server = JdwpDebugServer.start(host, new SocketTransport(port), true);
        long deadline = System.currentTimeMillis() + 10000;
        while (socket == null) {
            try {
                socket = new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        out.write("JDWP-Handshake".getBytes(StandardCharsets.US_ASCII));
        byte[] echo = new byte[14];
        in.readFully(echo);
        assertEquals("JDWP-Handshake", new String(echo, StandardCharsets.US_ASCII));
    }

    @After
    public void close() throws Exception {
        socket.close();
        server.stop();
    }

    /** Sends a command packet; returns its id. */
    private int send(int set, int cmd, byte[] data) throws IOException {
        int id = nextId++;
        out.writeInt(11 + data.length);
        out.writeInt(id);
        out.writeByte(0);
        out.writeByte(set);
        out.writeByte(cmd);
        out.write(data);
        out.flush();
        return id;
    }

    /** Reads a reply to the given id, checks its header and error code, returns its data. */
    private DataInputStream reply(int id, int error) throws IOException {
        int length = in.readInt();
        assertEquals(id, in.readInt());
        assertEquals(0x80, in.readByte() & 0xff);
        assertEquals(error, in.readShort());
        byte[] data = new byte[length - 11];
        in.readFully(data);
        return new DataInputStream(new java.io.ByteArrayInputStream(data));
    }

    private static byte[] data(Object... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        for (Object v : values) {
            if (v instanceof Long) d.writeLong((Long) v);
            else if (v instanceof Integer) d.writeInt((Integer) v);
            else if (v instanceof Byte) d.writeByte((Byte) v);
            else { byte[] s = ((String) v).getBytes(StandardCharsets.UTF_8); d.writeInt(s.length); d.write(s); }
        }
        return bytes.toByteArray();
    }

    private static String readString(DataInputStream d) throws IOException {
        byte[] s = new byte[d.readInt()];
        d.readFully(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    @Test
    public void versionIdSizesAndUnknownCommand() throws Exception {
        DataInputStream version = reply(send(1, 1, new byte[0]), 0);
        assertEquals("test vm", readString(version));
        assertEquals(1, version.readInt());
        assertEquals(5, version.readInt());
        assertEquals("1.0", readString(version));
        assertEquals("name", readString(version));
        assertEquals(0, version.available());

        DataInputStream sizes = reply(send(1, 7, new byte[0]), 0);
        for (int i = 0; i < 5; i++) {
            assertEquals(8, sizes.readInt());
        }
        assertEquals(0, sizes.available());

        // a null slot (VM.HoldEvents) and a command set past the table: 99, no data, and the
        // next command is still read in step
        assertEquals(0, reply(send(1, 15, data(7L)), 99).available());
        assertEquals(0, reply(send(200, 1, data(1L, 2L)), 99).available());
        reply(send(1, 7, new byte[0]), 0);
    }

    @Test
    public void slotsReachTheHostMethodOfTheirCommand() throws Exception {
        reply(send(11, 1, data(42L)), 0);              // ThreadReference.Name
        reply(send(11, 2, data(43L)), 0);              // ThreadReference.Suspend
        reply(send(11, 6, data(44L, 2, 3)), 0);        // ThreadReference.Frames
        reply(send(2, 7, data(45L)), 0);               // ReferenceType.SourceFile
        reply(send(1, 11, data("abc")), 0);            // VirtualMachine.CreateString
        reply(send(3, 4, data(1L, 2L, 3L, 1, (byte) 'I', 9, 0)), 0); // ClassType.NewInstance
        reply(send(15, 2, data((byte) 2, 5)), 0);      // EventRequest.Clear
        assertEquals(java.util.Arrays.asList(
                "writeThreadName[42]", "suspendThread[43]", "writeThreadFrames[44, 2, 3]",
                "writeSourceFile[45]", "createString[abc]",
                "newInstance[1, 2, 3, [73], [9], 0]", "clearEventRequest[5]"), host.calls);
    }

    @Test
    public void errorCodesAreFramedWithoutData() throws Exception {
        host.error = 21;
        // the host wrote data before failing: the reply carries the code only
        assertEquals(0, reply(send(2, 1, data(5L)), 21).available());
        // an event request the host refuses is answered with the host's code
        host.error = 24;
        reply(send(15, 1, data((byte) 2, (byte) 1, 1, (byte) 7, (byte) 1, 1L, 2L, 3L)), 24);
        // ObjectReference.MonitorInfo is not implemented
        host.error = 0;
        reply(send(9, 5, data(6L)), 99);
    }

    @Test
    public void eventsGoOutThroughTheHostWriter() throws Exception {
        int id = send(1, 7, new byte[0]);
        reply(id, 0);
        host.writer.begin();
        host.writer.writeByte((byte) 2);
        host.writer.writeInt(1);
        host.writer.writeByte((byte) 90);
        host.writer.writeInt(0);
        host.writer.end();
        int length = in.readInt();
        in.readInt();
        assertEquals(0, in.readByte());
        assertEquals(64, in.readByte());
        assertEquals(100, in.readByte());
        byte[] body = new byte[length - 11];
        in.readFully(body);
        assertArrayEquals(new byte[] {2, 0, 0, 0, 1, 90, 0, 0, 0, 0}, body);
    }
}
