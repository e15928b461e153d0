/*
 * Runs JDWPProxy end to end over loopback. A ServerSocket plays the target VM, a client Socket
 * plays the debugger, and the proxy runs on a daemon thread listening on a free port. Bytes must
 * cross in both directions unchanged, while the proxy writes a decoded log to the given folder.
 * The log is checked only after both sockets are closed and the proxy thread has ended. An IDSizes
 * reply must change how the event that follows it is decoded.
 */
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JDWPProxyTest {
    private static final byte[] HANDSHAKE = "JDWP-Handshake".getBytes(StandardCharsets.US_ASCII);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void resetIdSizes() {
        // Decoder's id sizes are static, and the IDSizes reply in the first test sets them to 4.
        // Resetting to 8 keeps other tests from inheriting that.
        Decoder.setIdSizes(8, 8, 8, 8, 8);
    }

    @Test(timeout = 20000)
    public void forwardsPacketsUnchangedAndLogsThemDecoded() throws Exception {
        File logDir = tmp.newFolder();
        try (ServerSocket vm = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int proxyPort = freePort();
            Thread proxy = startProxy(proxyPort, "localhost:" + vm.getLocalPort(), logDir.getPath());
            try (Socket debugger = connect(proxyPort); Socket vmSide = vm.accept()) {
                DataInputStream fromProxyToVm = new DataInputStream(vmSide.getInputStream());
                DataInputStream fromProxyToDebugger = new DataInputStream(debugger.getInputStream());

                debugger.getOutputStream().write(HANDSHAKE);
                // Both handshakes must pass before any packet, and the proxy forwards them
                // verbatim each way.
                assertArrayEquals(HANDSHAKE, read(fromProxyToVm, 14));
                vmSide.getOutputStream().write(HANDSHAKE);
                assertArrayEquals(HANDSHAKE, read(fromProxyToDebugger, 14));

                // VirtualMachine.IDSizes, answered with 4-byte ids
                byte[] idSizes = packet(1, 0, 1, 7, new byte[0]);
                debugger.getOutputStream().write(idSizes);
                assertArrayEquals(idSizes, read(fromProxyToVm, idSizes.length));
                // Reply to packet id 1 with error code 0 and five 4-byte sizes: 20 data bytes, 31
                // bytes in all. The log must show ObjectIDSize 4 from it.
                byte[] reply = replyPacket(1, ByteBuffer.allocate(20).putInt(4).putInt(4).putInt(4).putInt(4).putInt(4).array());
                vmSide.getOutputStream().write(reply);
                assertArrayEquals(reply, read(fromProxyToDebugger, reply.length));

                // Event.Composite: one breakpoint in thread 7, decoded with the 4-byte ids just learnt
                byte[] event = packet(9, 0, 64, 100, ByteBuffer.allocate(39).put((byte) 2).putInt(1).put((byte) 2).putInt(5)
                        .putInt(7).put((byte) 1).putInt(11).putInt(12).putLong(3).array());
                vmSide.getOutputStream().write(event);
                assertArrayEquals(event, read(fromProxyToDebugger, event.length));
            }
            proxy.join(5000);
            assertFalse("the proxy ends when a side closes", proxy.isAlive());
        }
        // The first file in the log folder is read as this session's log.
        String log = new String(Files.readAllBytes(logDir.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("reply to VirtualMachine.IDSizes (1,7) id=1 error=0"));
        assertTrue(log, log.contains("ObjectIDSize: 4"));
        assertTrue(log, log.contains("command Event.Composite (64,100) id=9"));
        assertTrue(log, log.contains("EventKind: 2 (BREAKPOINT)\n            ThreadID: [ObjectId 7] 7\n            Location:"));
        assertTrue(log, log.contains("Index: 3"));
    }

    @Test(timeout = 20000)
    public void endsWhenItsThreadIsInterruptedBeforeADebuggerAttaches() throws Exception {
        // localhost port 1 is given as the VM address and no debugger ever connects. The test only
        // requires that interrupting the thread ends the constructor call within 5 seconds. A null
        // log folder is passed here.
        Thread proxy = startProxy(freePort(), "localhost:1", null);
        Thread.sleep(300);
        proxy.interrupt();
        proxy.join(5000);
        assertFalse(proxy.isAlive());
    }

    private static Thread startProxy(int port, String vm, String logDir) {
        // The thread runs nothing but the JDWPProxy constructor, so the proxy lives exactly as
        // long as that call. Daemon status means a proxy that never returns cannot keep the JVM
        // running.
        Thread t = new Thread(() -> {
            try {
                new JDWPProxy(port, vm, 0, 0, logDir);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static Socket connect(int port) throws Exception {
        // Retries every 100 ms, because the proxy thread may not be listening yet. It throws on
        // the 52nd failed attempt, after about five seconds.
        for (int i = 0; ; i++) {
            try {
                return new Socket(InetAddress.getLoopbackAddress(), port);
            } catch (IOException e) {
                if (i > 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    private static byte[] read(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /**
     * Command packet: a 4-byte length that counts the 11-byte header, a 4-byte id, then one byte
     * each for flags, command set and command, then the data. For example, the empty IDSizes
     * command is 11 bytes long.
     */
    private static byte[] packet(int id, int flags, int set, int cmd, byte[] data) {
        return ByteBuffer.allocate(11 + data.length).putInt(11 + data.length).putInt(id).put((byte) flags)
                .put((byte) set).put((byte) cmd).put(data).array();
    }

    /**
     * Flags 0x80 marks a reply, and the two bytes after it are the error code, here 0.
     */
    private static byte[] replyPacket(int id, byte[] data) {
        return ByteBuffer.allocate(11 + data.length).putInt(11 + data.length).putInt(id).put((byte) 0x80)
                .putShort((short) 0).put(data).array();
    }
}
