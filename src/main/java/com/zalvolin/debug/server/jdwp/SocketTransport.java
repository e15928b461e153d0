/*
 * Listens on a TCP port and returns one accepted Socket per accept call, wrapped in a Connection.
 * Each call binds a fresh ServerSocket and polls it with a short timeout so interrupts are
 * noticed. It then closes the ServerSocket again, so the port is bound only while a connection is
 * awaited.
 */
package com.zalvolin.debug.server.jdwp;

import com.zalvolin.debug.server.DebugLog;
import com.zalvolin.debug.server.DebuggerException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class SocketTransport implements Transport {
    private static final String LOG_TAG = "SocketTransport";
    /**
     * Port used by the no-argument constructor.
     */
    private static int DEFAULT_PORT = 12345;
    private final int port;

    public SocketTransport() {
        this.port = DEFAULT_PORT;
        checkPortAvailable(this.port);
    }

    public SocketTransport(int port) {
        this.port = port;
        checkPortAvailable(port);
    }

    /**
     * Fails fast by binding a ServerSocket on the port and closing it at once; any bind error
     * becomes a DebuggerException.
     */
    private void checkPortAvailable(int port) {
        try (ServerSocket serverSocket = new ServerSocket(port)) {
            serverSocket.setReuseAddress(true);
        } catch (IOException e) {
            throw new DebuggerException("Transport port " + port + " already in use");
        }
    }

    @Override // com.zalvolin.debug.server.jdwp.Transport
    public final Connection accept() {
        // Closing the listening socket at the end of this block leaves the accepted Socket open.
        try (ServerSocket serverSocket = new ServerSocket(this.port)) {
            serverSocket.setReuseAddress(true);
            // The 200 ms timeout lets the loop check for an interrupt at least that often while no
            // client connects.
            serverSocket.setSoTimeout(200);
            DebugLog.log(LOG_TAG, "Listening for transport dt_socket at address: " + serverSocket.getLocalPort());
            System.out.println("Listening for transport dt_socket at address: " + serverSocket.getLocalPort());
            Socket s = null;
            boolean interrupted = false;
            while (!interrupted) {
                // Thread.interrupted clears the flag, so its value is kept in the local, and the
                // pass that sees it is the last.
                interrupted = Thread.interrupted();
                try {
                    s = serverSocket.accept();
                    // Disables Nagle's algorithm so small packets are sent at once.
                    s.setTcpNoDelay(true);
                    break;
                } catch (SocketTimeoutException e) {
                }
            }
            if (interrupted) {
                // serve treats this SocketTimeoutException as a quiet end of the attempt and then
                // rechecks its closing flag.
                throw new SocketTimeoutException("Interrupted");
            }
            return new Connection(s);
        } catch (IOException e) {
            // Checked IOExceptions leave this method without being declared.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
