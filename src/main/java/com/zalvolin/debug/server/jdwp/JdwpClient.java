package com.zalvolin.debug.server.jdwp;

import com.zalvolin.debug.server.DebugLog;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import lombok.SneakyThrows;

public final class JdwpClient implements Transport {
    private static final String LOG_TAG = "SocketTransport";
    /**
     * This field is static and not final, and only the no-argument constructor reads it, at the
     * moment of construction.
     */
    private static int defaultPort = 12345;
    private final int port;

    public JdwpClient(int port) {
        this.port = port;
    }

    public JdwpClient () {
        this.port = defaultPort;
    }

    @Override
    @SneakyThrows
    public final Connection accept() {
        DebugLog.log(LOG_TAG, "Connecting for transport dt_socket at address: " + port);
        System.out.println("Connecting for transport dt_socket at address: " + port);
        Socket socket = null;
        boolean interrupted = false;
        while (!interrupted) {
            // Thread.interrupted() clears the flag, so after the "Interrupted" exception the
            // caller finds the thread no longer marked interrupted.
            interrupted = Thread.interrupted();
            socket = new Socket();
            try {
                // Each attempt waits at most 1000 ms. On any IOException the loop starts again
                // with a fresh Socket.
                socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
                break;
            } catch (IOException e) {
                // try again
            }
        }
        // an interrupt seen on the last attempt wins even over a successful connect
        if (interrupted) {
            socket.close();
            throw new SocketTimeoutException("Interrupted");
        }
        return new Connection(socket);
    }
}
