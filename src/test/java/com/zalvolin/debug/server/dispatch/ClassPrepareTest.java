/*
 * Drives SoftVmInterface with a real Debugger against a channel peer that the test plays on a
 * loopback socket, and captures in a queue the JDWP packets it would send to a client. The test
 * sets a CLASS_PREPARE request and answers the op 70 frame it causes. It then sends a class-loaded
 * event and parses the JDWP composite event that results. Last, it clears the request and checks
 * the op 70 frame that follows.
 */
package com.zalvolin.debug.server.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zalvolin.debug.compiler.CompilerConfig;
import com.zalvolin.debug.server.channel.Debugger;
import com.zalvolin.debug.server.jdwp.ClassMatchConstraint;
import com.zalvolin.debug.server.jdwp.EventRequest;
import com.zalvolin.debug.server.jdwp.io.CommandWriter;
import com.zalvolin.debug.server.memory.ExecutableMemoryAccess;
import com.zalvolin.debug.server.memory.ExecutableSymbolLookup;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robovm.compiler.config.Arch;
import org.robovm.compiler.config.Config;
import org.robovm.compiler.config.OS;

/**
 * A class prepared with no thread (debug channel event 107 with thread 0) reaches the JDWP client
 * as a CLASS_PREPARE event with thread id 0; clearing the request stops the class's load events. The executable is the debug target stand-in's image
 * (read through xcrun, so stubs/bin must be on PATH); the target side of the channel is played here.
 */
public class ClassPrepareTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs the target's handshake and the blocking SoftVmInterface calls while the test thread
     * plays the target.
     */
    private final ExecutorService background = Executors.newCachedThreadPool();

    @Test
    public void classPrepareWithoutThread() throws Exception {
        File dir = tmp.newFolder();
        debugtarget.DebugTarget.main(new String[] { "-write", dir.getPath() });
        File exe = new File(dir, "DemoApp");
        ExecutableSymbolLookup symbols = new ExecutableSymbolLookup(0, exe.getPath());
        ExecutableMemoryAccess image = new ExecutableMemoryAccess(Arch.x86_64, exe.getPath());
        final long base = symbols.lookup("robovmBaseSymbol");

        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Future<Socket> target = background.submit(() -> {
                Socket s = server.accept();
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                // The channel's handshake question; the answer is read here but not checked.
                out.writeLong(5940074663853768511L);
                new DataInputStream(s.getInputStream()).readLong();
                out.writeLong(base); // no slide
                return s;
            });
            Config config = new Config();
            config.setOs(OS.macosx);
            config.setArch(Arch.x86_64);
            // The Debugger connects to the port while it is being constructed, and target.get()
            // then yields the peer socket once the handshake task has finished.
            try (Debugger debugger = new Debugger(new CompilerConfig(config), exe, symbols, image, OS.macosx, Arch.x86_64,
                    server.getLocalPort(), null); Socket peer = target.get()) {
                DataInputStream in = new DataInputStream(peer.getInputStream());
                DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                SoftVmInterface vm = new SoftVmInterface(debugger, config);
                final BlockingQueue<ByteBuffer> events = new LinkedBlockingQueue<ByteBuffer>();
                // Stands in for the JDWP client connection: every packet the VM interface would
                // send lands in the events queue.
                vm.writer = new CommandWriter() {
                    @Override
                    protected void send(ByteBuffer packet) {
                        events.add(packet);
                    }
                };

                // CLASS_PREPARE request for demo.Main: the VM is asked for that class's load events (op 70)
                Future<Short> set = background.submit(
                        () -> vm.setEventRequest(new EventRequest(1, 8, 0, Arrays.asList(new ClassMatchConstraint("demo.Main")))));
                // The request has id 1 and kind 8, JDWP's CLASS_PREPARE. setEventRequest blocks
                // until this op 70 frame is answered, and its payload is skipped without being
                // checked.
                assertEquals(70, in.readByte());
                long id = in.readLong();
                in.readFully(new byte[(int) in.readLong()]);
                out.writeByte(70);
                out.writeLong(id);
                // An empty reply payload; setEventRequest then returns 0, JDWP's no-error code.
                out.writeLong(0);
                assertEquals(0, (short) set.get());

                // class loaded without a thread: thread 0, env 0, class info record, class object; no stack
                long record = debugger.getClassRegistry().find("demo/Main").getAddress();
                out.writeByte(107);
                out.writeLong(0);
                // Id 0 marks an event, and 32 bytes is the four longs written below.
                out.writeLong(32);
                for (long v : new long[] { 0, 0, record, 0x5000 }) {
                    out.writeLong(v);
                }
                out.flush();

                // The packet may arrive on another thread, so the test waits up to 5 s for it.
                ByteBuffer packet = events.poll(5, TimeUnit.SECONDS);
                assertNotNull("no event", packet);
                // Skips the 11-byte JDWP command header: length, id, flags, command set and
                // command.
                packet.position(11);
                packet.get(); // suspend policy
                // Exactly one event in the composite.
                assertEquals(1, packet.getInt());
                assertEquals(8, packet.get()); // CLASS_PREPARE
                assertEquals(1, packet.getInt()); // request id
                // Thread id 0 is passed through as it came, because the class was prepared with no
                // thread.
                assertEquals(0, packet.getLong()); // thread id
                // Type tag 1 is CLASS; the reference type id after it is not checked.
                assertEquals(1, packet.get()); // class
                packet.getLong();
                byte[] signature = new byte[packet.getInt()];
                packet.get(signature);
                assertEquals("Ldemo/Main;", new String(signature, "UTF-8"));

                // clearing the request switches the class's load events off again
                Future<Short> clear = background.submit(() -> vm.clearEventRequest(1));
                // clearEventRequest(1) likewise blocks until its op 70 frame is answered.
                assertEquals(70, in.readByte());
                id = in.readLong();
                // The payload length is skipped; the payload is a 0 byte followed by the internal
                // class name with an int length prefix.
                in.readLong();
                assertEquals(0, in.readByte());
                byte[] name = new byte[in.readInt()];
                in.readFully(name);
                assertEquals("demo/Main", new String(name, "UTF-8"));
                out.writeByte(70);
                out.writeLong(id);
                out.writeLong(0);
                // A return of 0 again means the clear succeeded.
                assertEquals(0, (short) clear.get());
            }
        } finally {
            // Stops the background tasks even when an assertion has failed.
            background.shutdownNow();
        }
    }
}
