/*
 * Listens on one TCP port for a debugger connection and wraps the accepted socket in a
 * TransportConnection. Each constructor probes the port by binding and closing a server socket, so
 * a busy port fails early with DebuggerException. acceptConnection binds the port again and polls
 * accept every 200 ms, checking the interrupt flag between polls so that an interrupt ends the
 * wait.
 */
package com.zalvolin.debug.server.jdwp;

import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.Log;
import lombok.SneakyThrows;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class SocketTransport implements Transport {
    private static final String TAG = "SocketTransport";
    private static int defaultPort = 12345;

    private final int port;

    public SocketTransport() {
        this.port = defaultPort;
        checkPortAvailable(this.port);
    }

    public SocketTransport(int port) {
        this.port = port;
        checkPortAvailable(port);
    }

    /**
     * Binding throws IOException when the port is held, and try-with-resources closes the probe
     * socket at once, so acceptConnection can bind the port later.
     */
    private void checkPortAvailable(int port) {
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            serverSocket.setReuseAddress(true);
        } catch (IOException e) {
            throw new DebuggerException("Transport port " + this.port + " already in use");
        }
    }

    @Override
    @SneakyThrows
    public final TransportConnection acceptConnection() {
        try (ServerSocket serverSocket = new ServerSocket(this.port)) {
            serverSocket.setReuseAddress(true);
            // Short accept timeout so that thread interrupts are noticed while waiting
            serverSocket.setSoTimeout(200);
            Log.log(TAG, "Listening for transport dt_socket at address: " + serverSocket.getLocalPort());
            System.out.println("Listening for transport dt_socket at address: " + serverSocket.getLocalPort());

            Socket socket = null;
            boolean interrupted = false;
            while (true) {
                if (!interrupted) {
                    // Reading the flag also clears it, so it is kept in this local. The accept
                    // below still runs once, and the method then throws whether it returns or
                    // times out.
                    interrupted = Thread.interrupted();
                    try {
                        socket = serverSocket.accept();
                        socket.setTcpNoDelay(true);
                    } catch (SocketTimeoutException e) {
                        continue; // ignore
                    }
                }

                if (interrupted) {
                    // @SneakyThrows lets this checked exception escape even though the interface
                    // method declares none.
                    throw new SocketTimeoutException("Interrupted");
                }

                return new TransportConnection(socket);
            }
        }
    }
}
