// Stand-in for the JDWP analyzer library's proxy (not served): forwards JDWP between a debugger and a VM and logs each packet decoded.
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model;

import com.zalvolin.debug.server.DebugLog;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JDWPProxy {
    private static final int POLL_MS = 200;
    private static final int HANDSHAKE_LENGTH = 14;
    private static final int HEADER_LENGTH = 11;
    private static final int HEX_LIMIT = 64;

    private final int requestDelay;
    private final int responseDelay;
    private final PrintWriter logFile;
    /** Commands awaiting their reply, by packet id: [0] sent by the debugger, [1] sent by the VM. */
    @SuppressWarnings("unchecked")
    private final Map<Integer, Integer>[] pending = new Map[]{new ConcurrentHashMap<>(), new ConcurrentHashMap<>()};

    /**
     * Listens on inPort (loopback) for one debugger, connects it to the VM at outAddress ("host:port", or a port on this host) and
     * forwards until either side closes, this thread is interrupted or stopped. Returns when the session is over.
     */
    public JDWPProxy(int inPort, String outAddress, int requestDelay, int responseDelay, String logDir) throws IOException {
        this.requestDelay = requestDelay;
        this.responseDelay = responseDelay;
        this.logFile = logDir == null ? null
                : new PrintWriter(new FileWriter(new File(logDir, "jdwp-analyzer-" + inPort + ".log"), true), true);
        Socket client = null;
        Socket server = null;
        try {
            try (ServerSocket serverSocket = new ServerSocket(inPort, 1, InetAddress.getLoopbackAddress())) {
                serverSocket.setSoTimeout(POLL_MS);
                log("JDWP analyzer listening on port " + inPort + ", forwarding to " + outAddress + "\n");
                while (client == null) {
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    try {
                        client = serverSocket.accept();
                    } catch (SocketTimeoutException ignored) {
                    }
                }
            }
            int colon = outAddress.lastIndexOf(':');
            server = new Socket(colon < 0 ? "localhost" : outAddress.substring(0, colon),
                    Integer.parseInt(outAddress.substring(colon + 1)));
            Thread up = pump(client, server, true);
            Thread down = pump(server, client, false);
            while (up.isAlive() && down.isAlive()) {
                Thread.sleep(POLL_MS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            close(client);
            close(server);
            log("JDWP analyzer on port " + inPort + " closed\n");
            if (logFile != null) {
                logFile.close();
            }
        }
    }

    private Thread pump(Socket from, Socket to, boolean fromDebugger) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(from.getInputStream()));
        OutputStream out = to.getOutputStream();
        int delay = fromDebugger ? requestDelay : responseDelay;
        Thread t = new Thread(() -> {
            try {
                byte[] handshake = new byte[HANDSHAKE_LENGTH];
                in.readFully(handshake);
                log(direction(fromDebugger) + new String(handshake, StandardCharsets.US_ASCII) + "\n");
                out.write(handshake);
                out.flush();
                while (true) {
                    int length = in.readInt();
                    byte[] packet = ByteBuffer.allocate(length).putInt(length).array();
                    in.readFully(packet, 4, length - 4);
                    // analysed before it is forwarded, so that a reply always finds its command
                    analyze(fromDebugger, packet);
                    if (delay > 0) {
                        Thread.sleep(delay);
                    }
                    // one write per packet: a header sent apart from its data would wait for the peer's delayed ACK
                    out.write(packet);
                    out.flush();
                }
            } catch (IOException | InterruptedException ignored) {
                // a side closed the connection, or the proxy is shutting down
            }
        }, "JDWP analyzer " + (fromDebugger ? "debugger->VM" : "VM->debugger"));
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static String direction(boolean fromDebugger) {
        return fromDebugger ? "debugger -> VM: " : "VM -> debugger: ";
    }

    /** Logs one packet: its header named, then its data decoded, or as hex where no decoder fits. */
    synchronized void analyze(boolean fromDebugger, byte[] packet) {
        ByteBuffer h = ByteBuffer.wrap(packet);
        byte[] data = Arrays.copyOfRange(packet, HEADER_LENGTH, packet.length);
        int id = h.getInt(4);
        boolean reply = (packet[8] & 0x80) != 0;
        StringBuilder sb = new StringBuilder(direction(fromDebugger));
        Decoder decoder;
        if (reply) {
            Integer key = pending[fromDebugger ? 1 : 0].remove(id);
            short error = h.getShort(9);
            sb.append("reply to ").append(key == null ? "unknown command" : CommandTable.name(key >> 8, key & 0xff));
            sb.append(" id=").append(id).append(" error=").append(error);
            decoder = key == null || error != 0 ? null : CommandTable.replyDecoder(key >> 8, key & 0xff);
        } else {
            int set = packet[9] & 0xff;
            int cmd = packet[10] & 0xff;
            if (set != 64) {
                pending[fromDebugger ? 0 : 1].put(id, CommandTable.key(set, cmd));
            }
            sb.append("command ").append(CommandTable.name(set, cmd)).append(" id=").append(id);
            decoder = CommandTable.commandDecoder(set, cmd);
        }
        sb.append(" length=").append(packet.length).append('\n');
        try {
            if (decoder != null) {
                sb.append(decoder.decode(new Buffer(data)).toText("    "));
            } else if (data.length > 0) {
                sb.append("    Data: ").append(hex(data)).append('\n');
            }
        } catch (Throwable t) {
            sb.append("    (not decoded: ").append(t).append(") Data: ").append(hex(data)).append('\n');
        }
        log(sb.toString());
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(data.length, HEX_LIMIT); i++) {
            sb.append(String.format("%02x ", data[i]));
        }
        return data.length > HEX_LIMIT ? sb + "... (" + data.length + " bytes)" : sb.toString().trim();
    }

    private synchronized void log(String text) {
        DebugLog.log("JDWPAnalyzer", text.trim());
        if (logFile != null) {
            logFile.print(text);
            logFile.flush();
        }
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
