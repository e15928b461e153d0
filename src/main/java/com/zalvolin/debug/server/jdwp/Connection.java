/*
 * Wraps one connected Socket and hands out NIO channels over its streams. Each call builds a new
 * channel object, and close() shuts the socket under all of them.
 */
package com.zalvolin.debug.server.jdwp;

import java.io.Closeable;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import lombok.SneakyThrows;

public class Connection implements Closeable {

    final Socket socket;

    @SneakyThrows
    public ReadableByteChannel inputChannel() {
        return Channels.newChannel(socket.getInputStream());
    }

    @SneakyThrows
    public WritableByteChannel outputChannel() {
        return Channels.newChannel(socket.getOutputStream());
    }

    public Connection(Socket socket) {
        this.socket = socket;
    }

    @Override
    @SneakyThrows
    public void close() {
        socket.close();
    }
}
