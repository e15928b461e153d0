package com.zalvolin.debug.server.jdwp;

import com.zalvolin.debug.server.DebugLog;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;
import com.zalvolin.debug.server.jdwp.packet.ChannelWriter;
import com.zalvolin.debug.server.jdwp.packet.ReplyChannel;
import com.zalvolin.debug.server.commands.CommandExecutor;
import com.zalvolin.debug.server.commands.UnsupportedExecutor;
import com.zalvolin.debug.server.jdwp.commands.CommandS1C1;
import com.zalvolin.debug.server.jdwp.commands.CommandS1C2;
import com.zalvolin.debug.server.jdwp.commands.CommandS1C3;
import com.zalvolin.debug.server.jdwp.commands.CommandS1C4;
import com.zalvolin.debug.server.jdwp.commands.CommandS1C5;
import com.zalvolin.debug.server.jdwp.commands.CommandS1C6;
import com.zalvolin.debug.server.jdwp.commands.CommandS1C7;
import com.zalvolin.debug.server.jdwp.commands.CommandS1C8;
import com.zalvolin.debug.server.jdwp.commands.CommandS1C9;
import com.zalvolin.debug.server.jdwp.commands.CommandS1C10;
import com.zalvolin.debug.server.jdwp.commands.CommandS1C11;
import com.zalvolin.debug.server.jdwp.commands.CommandS1C12;
import com.zalvolin.debug.server.jdwp.commands.CommandS1C13;
import com.zalvolin.debug.server.jdwp.commands.CommandS1C14;
import com.zalvolin.debug.server.jdwp.commands.CommandS1C17;
import com.zalvolin.debug.server.jdwp.commands.CommandS1C20;
import com.zalvolin.debug.server.jdwp.commands.CommandS2C1;
import com.zalvolin.debug.server.jdwp.commands.CommandS2C3;
import com.zalvolin.debug.server.jdwp.commands.CommandS2C4;
import com.zalvolin.debug.server.jdwp.commands.CommandS2C5;
import com.zalvolin.debug.server.jdwp.commands.CommandS2C6;
import com.zalvolin.debug.server.jdwp.commands.CommandS2C7;
import com.zalvolin.debug.server.jdwp.commands.CommandS2C9;
import com.zalvolin.debug.server.jdwp.commands.CommandS2C10;
import com.zalvolin.debug.server.jdwp.commands.CommandS2C11;
import com.zalvolin.debug.server.jdwp.commands.CommandS2C13;
import com.zalvolin.debug.server.jdwp.commands.CommandS2C14;
import com.zalvolin.debug.server.jdwp.commands.CommandS2C15;
import com.zalvolin.debug.server.commands.IdAltDispatchCommand;
import com.zalvolin.debug.server.commands.IdDispatchCommand;
import com.zalvolin.debug.server.commands.IdReaderCommand;
import com.zalvolin.debug.server.commands.ThreeIdTaggedCommand;
import com.zalvolin.debug.server.commands.ThreeIdTaggedAltCommand;
import com.zalvolin.debug.server.jdwp.commands.CommandS4C1;
import com.zalvolin.debug.server.commands.TwoIdCommand;
import com.zalvolin.debug.server.commands.TwoIdAltCommand;
import com.zalvolin.debug.server.commands.TwoIdThirdCommand;
import com.zalvolin.debug.server.commands.IdDispatchAltCommand;
import com.zalvolin.debug.server.commands.IdArrayCommand;
import com.zalvolin.debug.server.commands.IdReaderBCommand;
import com.zalvolin.debug.server.commands.SkipIdCommandA;
import com.zalvolin.debug.server.commands.SkipIdCommandB;
import com.zalvolin.debug.server.commands.SkipIdCommandC;
import com.zalvolin.debug.server.commands.FourIdTaggedCommand;
import com.zalvolin.debug.server.commands.IdSkipDispatchCommand;
import com.zalvolin.debug.server.jdwp.commands.CommandS10C1;
import com.zalvolin.debug.server.jdwp.commands.CommandS11C1;
import com.zalvolin.debug.server.jdwp.commands.CommandS11C2;
import com.zalvolin.debug.server.jdwp.commands.CommandS11C3;
import com.zalvolin.debug.server.jdwp.commands.CommandS11C4;
import com.zalvolin.debug.server.jdwp.commands.CommandS11C5;
import com.zalvolin.debug.server.jdwp.commands.CommandS11C6;
import com.zalvolin.debug.server.jdwp.commands.CommandS11C7;
import com.zalvolin.debug.server.jdwp.commands.CommandS11C8;
import com.zalvolin.debug.server.jdwp.commands.CommandS11C9;
import com.zalvolin.debug.server.jdwp.commands.CommandS11C12;
import com.zalvolin.debug.server.jdwp.commands.CommandS12C1;
import com.zalvolin.debug.server.jdwp.commands.CommandS12C2;
import com.zalvolin.debug.server.jdwp.commands.CommandS12C3;
import com.zalvolin.debug.server.jdwp.commands.CommandS13C1;
import com.zalvolin.debug.server.jdwp.commands.CommandS13C2;
import com.zalvolin.debug.server.jdwp.commands.CommandS13C3;
import com.zalvolin.debug.server.jdwp.commands.CommandS14C1;
import com.zalvolin.debug.server.commands.FrameListCommand;
import com.zalvolin.debug.server.commands.SkipByteAndIdCommand;
import com.zalvolin.debug.server.jdwp.commands.CommandS16C1;
import com.zalvolin.debug.server.jdwp.commands.CommandS16C2;
import com.zalvolin.debug.server.jdwp.commands.CommandS16C3;
import com.zalvolin.debug.server.commands.SingleIdCommand;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class JdwpDebugServer {
    private static final String LOG_TAG = "JdwpDebugServer";
    final DebugHost listener;
    PacketReader packetReader;
    PacketWriter replyWriter;
    final Transport transport;
    private Thread readerThread;
    volatile boolean started = false;
    volatile boolean ready = false;
    volatile boolean closing = false;
    volatile long lastActivityTime = Long.MAX_VALUE;
    CommandExecutor[][] handlers;
    CommandExecutor unknownCommand;

    public static synchronized JdwpDebugServer start(DebugHost listener, Transport transport, boolean daemon) {
        JdwpDebugServer _this = new JdwpDebugServer(listener, transport);
        synchronized (_this) {
            _this.startReaderThread();
        }
        return _this;
    }

    private JdwpDebugServer(DebugHost listener, Transport transport) {
        this.listener = listener;
        this.transport = transport;
        this.unknownCommand = new UnsupportedExecutor();
        this.handlers = new CommandExecutor[][]{new CommandExecutor[]{new CommandS1C1(), new CommandS1C2(), new CommandS1C3(), new CommandS1C4(), new CommandS1C5(), new CommandS1C6(), new CommandS1C7(), new CommandS1C8(), new CommandS1C9(), new CommandS1C10(), new CommandS1C11(), new CommandS1C12(), new CommandS1C13(), new CommandS1C14(), null, null, new CommandS1C17(), null, null, new CommandS1C20(), null}, new CommandExecutor[]{new CommandS2C1(), new IdAltDispatchCommand(), new CommandS2C3(), new CommandS2C4(), new CommandS2C5(), new CommandS2C6(), new CommandS2C7(), null, new CommandS2C9(), new CommandS2C10(), new CommandS2C11(), null, new CommandS2C13(), new CommandS2C14(), new CommandS2C15(), null, null, null}, new CommandExecutor[]{new IdDispatchCommand(), new IdReaderCommand(), new ThreeIdTaggedCommand(), new ThreeIdTaggedAltCommand()}, new CommandExecutor[]{new CommandS4C1()}, null, new CommandExecutor[]{new TwoIdCommand(), new TwoIdAltCommand(), null, null, new TwoIdThirdCommand()}, null, null, new CommandExecutor[]{new IdDispatchAltCommand(), new IdArrayCommand(), new IdReaderBCommand(), null, new SkipIdCommandC(), new FourIdTaggedCommand(), new SkipIdCommandA(), new SkipIdCommandB(), new IdSkipDispatchCommand(), null}, new CommandExecutor[]{new CommandS10C1()}, new CommandExecutor[]{new CommandS11C1(), new CommandS11C2(), new CommandS11C3(), new CommandS11C4(), new CommandS11C5(), new CommandS11C6(), new CommandS11C7(), new CommandS11C8(), new CommandS11C9(), null, null, new CommandS11C12(), null, null}, new CommandExecutor[]{new CommandS12C1(), new CommandS12C2(), new CommandS12C3()}, new CommandExecutor[]{new CommandS13C1(), new CommandS13C2(), new CommandS13C3()}, new CommandExecutor[]{new CommandS14C1()}, new CommandExecutor[]{new FrameListCommand(), new SkipByteAndIdCommand(), null}, new CommandExecutor[]{new CommandS16C1(), new CommandS16C2(), new CommandS16C3(), null}, new CommandExecutor[]{new SingleIdCommand()}};
    }

    private void startReaderThread() {
        this.readerThread = new ReaderThread(this);
        this.readerThread.setName(JdwpDebugServer.class.getSimpleName() + "Reader");
        this.readerThread.setDaemon(true);
        this.readerThread.start();
        while (!this.started) {
        }
    }

    public final void stop() {
        this.closing = true;
        this.readerThread.interrupt();
        try {
            this.readerThread.join();
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }

    private boolean isReady() {
        return this.ready;
    }

    public final long getLastActivityTime() {
        return this.lastActivityTime;
    }

    void serve() {
        this.started = true;
        while (!this.closing) {
            Connection connection = null;
            try {
                connection = this.transport.accept();
                this.lastActivityTime = System.currentTimeMillis();
                if (performHandshake(connection)) {
                    this.packetReader = new PacketReader(connection.getInput());
                    ChannelWriter channelWriter = new ChannelWriter(connection.getOutput());
                    this.replyWriter = new PacketWriter(channelWriter);
                    this.listener.replyChannel = new ReplyChannel(channelWriter);
                    synchronized (this) {
                        this.ready = true;
                        notify();
                    }
                    while (true) {
                        this.packetReader.readPacket();
                        int cmdSet = this.packetReader.commandSet();
                        int cmd = this.packetReader.command();
                        CommandExecutor command = (cmdSet <= 0 || cmdSet > this.handlers.length || this.handlers[cmdSet - 1] == null || cmd <= 0 || cmd > this.handlers[cmdSet - 1].length || this.handlers[cmdSet - 1][cmd - 1] == null) ? this.unknownCommand : this.handlers[cmdSet - 1][cmd - 1];
                        DebugLog.log(LOG_TAG, "Command: %s(%d %d) id = %d length = %d", command.getClass().getSimpleName(), Integer.valueOf(cmdSet), Integer.valueOf(cmd), Integer.valueOf(this.packetReader.id()), Integer.valueOf(this.packetReader.length()));
                        command.execute(this.listener, this.packetReader, this.replyWriter);
                        this.lastActivityTime = System.currentTimeMillis();
                    }
                }
            } catch (SocketTimeoutException e) {
            } catch (ClosedByInterruptException e) {
            } catch (IOException e2) {
                DebugLog.log(LOG_TAG, e2);
            } catch (Throwable th) {
                DebugLog.log(LOG_TAG, th);
                throw th;
            } finally {
                closeQuietly(this.packetReader);
                closeQuietly(this.replyWriter);
                closeQuietly((Closeable) connection);
                this.packetReader = null;
                this.replyWriter = null;
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable th) {
            }
        }
    }

    private boolean performHandshake(Connection connection) throws IOException {
        ReadableByteChannel in = connection.getInput();
        WritableByteChannel out = connection.getOutput();
        ByteBuffer buffer = ByteBuffer.allocateDirect("JDWP-Handshake".length());
        while (buffer.hasRemaining()) {
            if (in.read(buffer) < 0) {
                // Peer closed the connection before sending the full handshake
                return false;
            }
        }
        buffer.flip();
        if ("JDWP-Handshake".equals(readString(buffer))) {
            buffer.flip();
            while (buffer.hasRemaining()) {
                out.write(buffer);
            }
            return true;
        }
        return false;
    }

    private void serveConnection(Connection connection) throws IOException {
        this.lastActivityTime = System.currentTimeMillis();
        if (!performHandshake(connection)) {
            return;
        }
        this.packetReader = new PacketReader(connection.getInput());
        ChannelWriter channelWriter = new ChannelWriter(connection.getOutput());
        this.replyWriter = new PacketWriter(channelWriter);
        this.listener.replyChannel = new ReplyChannel(channelWriter);
        synchronized (this) {
            this.ready = true;
            notify();
        }
        while (true) {
            this.packetReader.readPacket();
            int cmdSet = this.packetReader.commandSet();
            int cmd = this.packetReader.command();
            CommandExecutor command = (cmdSet <= 0 || cmdSet > this.handlers.length || this.handlers[cmdSet - 1] == null || cmd <= 0 || cmd > this.handlers[cmdSet - 1].length || this.handlers[cmdSet - 1][cmd - 1] == null) ? this.unknownCommand : this.handlers[cmdSet - 1][cmd - 1];
            DebugLog.log(LOG_TAG, "Command: %s(%d %d) id = %d length = %d", command.getClass().getSimpleName(), Integer.valueOf(cmdSet), Integer.valueOf(cmd), Integer.valueOf(this.packetReader.id()), Integer.valueOf(this.packetReader.length()));
            command.execute(this.listener, this.packetReader, this.replyWriter);
            this.lastActivityTime = System.currentTimeMillis();
        }
    }

    private void updateLastActivity() {
        this.lastActivityTime = System.currentTimeMillis();
    }

    private static String readString(ByteBuffer buffer) {
        StringBuilder sb = new StringBuilder(buffer.remaining());
        while (buffer.hasRemaining()) {
            sb.append((char) (buffer.get() & Byte.MAX_VALUE));
        }
        return sb.toString();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
