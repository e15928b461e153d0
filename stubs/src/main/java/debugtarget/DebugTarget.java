// Stand-in for the running app and its runtime on a device or simulator: the debug channel's target side (debug target).
package debugtarget;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The launched app with its runtime. {@code -write <dir> [name]} writes the app's executable image
 * (default name DemoApp), its .dbg files and sources, as a build would. Run with the runtime flags
 * the debug launch plug-in adds: {@code -rvm:EnableHooks} opens the debug port on loopback,
 * {@code -rvm:PrintDebugPort=<file>} writes its number to the file ({@code -rvm:PrintDebugPort}
 * prints it), {@code -rvm:WaitForResume} holds the app until the debugger resumes it. The debugger
 * connects, gets the base symbol's runtime address in the handshake and then sends requests
 * (frames {@code byte op, long id, long length, payload}, big-endian) that are answered from the
 * runtime's memory and threads, while the runtime sends events with id 0.
 */
public final class DebugTarget {
    static final long HANDSHAKE_REQUEST = 5940074663853768511L;
    static final long HANDSHAKE_RESPONSE = 5940074663853760801L;
    /** Where the loader puts the image: its addresses in memory are the file's plus this. */
    static final long SLIDE = 0x10000000L;

    private final Runtime vm;
    private volatile DataOutputStream out;
    private volatile boolean closing;
    private volatile long lastRequest = System.currentTimeMillis();

    DebugTarget(Runtime vm) {
        this.vm = vm;
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && args[0].equals("-write")) {
            Runtime vm = new Runtime(SLIDE);
            vm.image.write(vm.app, new File(args[1]), args.length > 2 ? args[2] : "DemoApp");
            return;
        }
        boolean hooks = false, waitForResume = false, printPort = false;
        File portFile = null;
        for (String a : args) {
            if (a.equals("-rvm:EnableHooks")) {
                hooks = true;
            } else if (a.equals("-rvm:WaitForResume")) {
                waitForResume = true;
            } else if (a.equals("-rvm:PrintDebugPort")) {
                printPort = true;
            } else if (a.startsWith("-rvm:PrintDebugPort=")) {
                portFile = new File(a.substring("-rvm:PrintDebugPort=".length()));
            }
        }
        Runtime vm = new Runtime(SLIDE);
        if (!hooks) {
            vm.run(false);
            return;
        }
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String port = Integer.toString(server.getLocalPort());
        if (portFile != null) {
            File tmp = new File(portFile.getAbsolutePath() + ".tmp");
            Files.write(tmp.toPath(), port.getBytes(StandardCharsets.US_ASCII));
            Files.move(tmp.toPath(), portFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        if (printPort) {
            System.out.println("debugPort=" + port);
        }
        DebugTarget target = new DebugTarget(vm);
        Thread channel = new Thread(() -> target.serve(server), "debug channel");
        channel.setDaemon(true);
        channel.start();
        vm.run(waitForResume);
        // the app has ended: answer the debugger's last requests (it reads the dead threads) until it is quiet
        while (System.currentTimeMillis() - target.lastRequest < 500) {
            Thread.sleep(50);
        }
        target.close();
        server.close();
    }

    /** Accepts one debugger, does the handshake and answers its requests until it goes. */
    private void serve(ServerSocket server) {
        try (Socket s = server.accept()) {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            synchronized (out) {
                out.writeLong(HANDSHAKE_REQUEST);
                out.flush();
            }
            if (in.readLong() != HANDSHAKE_RESPONSE) {
                throw new IOException("Wrong handshake answer");
            }
            synchronized (out) {
                out.writeLong(vm.baseAddress());
                out.flush();
            }
            vm.attach(this::send);
            for (int op; (op = in.read()) >= 0;) {
                long id = in.readLong();
                long length = in.readLong();
                lastRequest = System.currentTimeMillis();
                byte[] reply;
                try {
                    reply = handle(op, length, in);
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                    System.err.println("debug target: op " + op + ": " + e.getMessage());
                    reply = new byte[0];
                }
                write(op, id, reply);
            }
        } catch (IOException e) {
            if (out != null && !closing) {
                System.err.println("debug target: channel closed: " + e.getMessage());
            }
        } finally {
            vm.detach();
        }
    }

    /** Reads one request's payload by its layout (not by its length field) and returns the reply payload. */
    private byte[] handle(int op, long length, DataInputStream in) throws IOException {
        Memory mem = vm.memory;
        switch (op) {
        case 1: {
            long address = in.readLong();
            return mem.read(address, in.readInt());
        }
        case 2:
            return mem.cString(in.readLong());
        case 3: {
            long address = in.readLong();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            mem.write(address, data);
            return new byte[0];
        }
        case 4:
        case 5: {
            long address = in.readLong();
            byte b = in.readByte();
            mem.put(address, (byte) (op == 4 ? mem.get(address) & b : mem.get(address) | b));
            return new byte[0];
        }
        case 6:
            return Runtime.longs(mem.allocate(in.readInt()));
        case 7:
            mem.free(in.readLong());
            return new byte[0];
        case 50:
            vm.suspend(in.readLong());
            return new byte[0];
        case 51:
            vm.resume(in.readLong());
            return new byte[0];
        case 52:
            vm.step(in.readLong(), in.readLong(), in.readLong(), in.readLong(), in.readLong());
            return new byte[0];
        case 53:
        case 56: {
            long env = in.readLong();
            long target = in.readLong();
            String name = utf8(in);
            String desc = utf8(in);
            boolean isStatic = op == 53 && in.readByte() != 0;
            if (op == 53) {
                in.readByte(); // kind of the result: the target answers from the descriptor
            }
            return Runtime.longs(vm.invoke(env, target, name, desc, isStatic, op == 56, in.readLong()));
        }
        case 54:
            in.readLong();
            return Runtime.longs(vm.newString(utf8(in)), 0);
        case 55: {
            in.readLong();
            int count = in.readInt();
            String component = utf8(in);
            String desc = "[" + (component.length() == 1 || component.startsWith("[") ? component : "L" + component + ";");
            return Runtime.longs(vm.newArray(desc, new long[count]), 0);
        }
        case 70: {
            boolean enabled = in.readByte() != 0;
            vm.classEvents(utf8(in), enabled);
            return new byte[0];
        }
        default:
            in.skipNBytes(length);
            return new byte[0];
        }
    }

    private static String utf8(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private void write(int op, long id, byte[] payload) {
        synchronized (out) {
            try {
                out.writeByte(op);
                out.writeLong(id);
                out.writeLong(payload.length);
                out.write(payload);
                out.flush();
            } catch (IOException e) {
                System.err.println("debug target: couldn't send: " + e.getMessage());
            }
        }
    }

    /** Events go out as frames with id 0. */
    private void send(int code, byte[] payload) {
        write(code, 0, payload);
    }

    private void close() {
        closing = true;
        if (out != null) {
            synchronized (out) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
