/*
 * Tests the debug channel against a target peer that a background thread plays on a loopback
 * socket. connect runs the handshake, and then each test reads the channel's request frames from
 * the peer's input stream and writes replies or events on its output. Requests are issued from
 * background tasks because each channel call blocks until its reply arrives, while the test thread
 * reads the frame and answers it. The peer socket and streams are shared fields set by the
 * handshake task, so connect must run before readHeader, reply or tearDown.
 */
package com.zalvolin.debug.server.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvolin.debug.server.DebuggerException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robovm.compiler.config.Arch;

/**
 * The debug channel against a target peer written here: handshake, request/reply framing
 * (byte op, long id, long payload length, payload) and events (id 0).
 */
public class DebugChannelTest {

    /**
     * Handshake values: the peer sends QUESTION first and the channel must answer with ANSWER,
     * which connect checks.
     */
    private static final long QUESTION = 5940074663853768511L;
    private static final long ANSWER = 5940074663853760801L;

    /**
     * A cached pool, so the handshake task and a pending channel call never wait for a free
     * thread.
     */
    private final ExecutorService background = Executors.newCachedThreadPool();
    private ServerSocket server;
    private Socket peer;
    private DataInputStream in;
    private DataOutputStream out;
    private DebugChannel channel;

    /** Connects a channel to the peer, which asks the question given and sends the base address. */
    private DebugChannel connect(final long question, final long baseAddress) throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The peer side runs in the background because the DebugChannel constructor blocks in the
        // handshake until this task has sent the question and the base address.
        Future<Long> handshake = background.submit(() -> {
            peer = server.accept();
            in = new DataInputStream(peer.getInputStream());
            out = new DataOutputStream(peer.getOutputStream());
            out.writeLong(question);
            long answer = in.readLong();
            // The channel reports this value through getRemoteVersion, as the first test checks.
            out.writeLong(baseAddress);
            return answer;
        });
        try {
            channel = new DebugChannel(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
        } finally {
            // The channel's answer is checked only for the expected question; with any other
            // question the constructor throws and the answer is not examined.
            if (question == QUESTION) {
                assertEquals(ANSWER, (long) handshake.get());
            }
        }
        return channel;
    }

    @After
    public void tearDown() throws Exception {
        if (channel != null) {
            channel.close();
        }
        if (peer != null) {
            peer.close();
        }
        // server is set by connect, which every test calls first.
        server.close();
        background.shutdownNow();
    }

    /** Reads one request frame's header, checks the op and returns {id, declared payload length}. */
    private long[] readHeader(int op) throws Exception {
        // Frame header: op byte, request id and payload length; the payload stays in the stream
        // for the caller to read field by field.
        assertEquals(op, in.readByte());
        return new long[] { in.readLong(), in.readLong() };
    }

    /**
     * Writes a frame in the same layout; id 0 marks an event, and any other id must match a
     * pending request.
     */
    private void reply(int op, long id, byte[] payload) throws Exception {
        out.writeByte(op);
        out.writeLong(id);
        out.writeLong(payload.length);
        out.write(payload);
        out.flush();
    }

    @Test
    public void handshakeRepliesAndEvents() throws Exception {
        connect(QUESTION, 0x100004000L);
        assertEquals(0x100004000L, channel.getRemoteVersion());

        // The readBytes payload is a long address plus an int count, so the header must declare 8
        // + 4 = 12 bytes.
        Future<byte[]> read = background.submit(() -> channel.readBytes(0x2000, 4, 5000));
        long[] header = readHeader(1);
        assertEquals(12, header[1]);
        assertEquals(0x2000, in.readLong());
        assertEquals(4, in.readInt());
        // Echoing the request's id lets the channel pair the reply with the waiting readBytes.
        reply(1, header[0], new byte[] { 1, 2, 3, 4 });
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, read.get());

        // thread started: long thread object, long env
        reply(101, 0, new byte[] { 0, 0, 0, 0, 0, 0, 0x50, 0, 0, 0, 0, 0, 0, 0, 0x60, 0 });
        // Op 101 with id 0 is an event: its two big-endian longs, 0x5000 and 0x6000, come back as
        // getPointer and getThreadPtr.
        Event e = channel.nextEvent(5000);
        assertTrue(e instanceof ThreadAttachedEvent);
        assertEquals(0x5000, ((ThreadAttachedEvent) e).getPointer());
        assertEquals(0x6000, ((ThreadAttachedEvent) e).getThreadPtr());
    }

    @Test
    public void wrongHandshakeQuestionIsRefused() throws Exception {
        try {
            // Any question other than QUESTION must make the channel's constructor throw
            // DebuggerException.
            connect(0x1234L, 0);
            fail("handshake accepted");
        } catch (DebuggerException expected) {
        }
    }

    @Test
    public void declaredPayloadLengthIsWhatIsSent() throws Exception {
        connect(QUESTION, 0);

        // write bytes: long address, int length, the bytes
        Future<?> write = background.submit(() -> channel.writeBytes(0x3000, new byte[] { 9, 8, 7 }, 0, 3, 5000));
        // The header declares 8 + 4 + 3 = 15: the address, the count and the three bytes
        // themselves.
        long[] header = readHeader(3);
        assertEquals(8 + 4 + 3, header[1]);
        assertEquals(0x3000, in.readLong());
        assertEquals(3, in.readInt());
        assertEquals(9, in.readByte());
        assertEquals(8, in.readByte());
        assertEquals(7, in.readByte());
        reply(3, header[0], new byte[0]);
        write.get();

        // step range: env and four addresses
        Future<?> step = background.submit(() -> channel.setRegisters(0x7000, 1, 2, 3, 4, 5000));
        // Op 52 carries five longs, 0x7000 then 1 to 4, so the header declares 5 * 8 = 40 bytes.
        header = readHeader(52);
        assertEquals(5 * 8, header[1]);
        for (long expected : new long[] { 0x7000, 1, 2, 3, 4 }) {
            assertEquals(expected, in.readLong());
        }
        reply(52, header[0], new byte[0]);
        step.get();

        // the next frame starts where the declared lengths said
        Future<String> str = background.submit(() -> channel.readString(0x4000, 5000));
        // Finding this header at the right place shows the earlier frames were exactly as long as
        // declared; the reply payload is the raw 16-byte UTF-8 string with no inner length.
        header = readHeader(2);
        assertEquals(8, header[1]);
        assertEquals(0x4000, in.readLong());
        reply(2, header[0], "java/lang/String".getBytes("UTF-8"));
        assertEquals("java/lang/String", str.get());
    }

    @Test
    public void targetMemoryWaitsTheTimeoutItIsGiven() throws Exception {
        connect(QUESTION, 0);
        // TargetMemory gets a 200 ms timeout per call, which it must hand to the channel.
        TargetMemory memory = new TargetMemory(Arch.x86_64, channel, 200);
        Future<Integer> read = background.submit(() -> memory.readInt(0x2000));
        readHeader(1); // no reply: the read gives up after 200 ms, not the default 5 s
        try {
            // 3 s bounds the wait well below the default; the timeout surfaces as an
            // ExecutionException that wraps DebuggerException.
            read.get(3, TimeUnit.SECONDS);
            fail("read without a reply");
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof DebuggerException);
        }
    }

    @Test
    public void replyToUnknownRequestClosesTheChannel() throws Exception {
        connect(QUESTION, 0);
        // The channel never issued id 999. It must react by closing on its own thread, so the test
        // polls isClosed for up to 5 s.
        reply(1, 999, new byte[0]);
        long end = System.currentTimeMillis() + 5000;
        while (!channel.isClosed() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(channel.isClosed());
    }
}
