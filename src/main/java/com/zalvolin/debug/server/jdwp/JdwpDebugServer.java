/*
 * Runs a JDWP debug server on its own thread. start builds the command table and launches a
 * ReaderThread that enters serve, which keeps accepting connections from the Transport until stop
 * is called. Each connection must first echo back the 14-byte "JDWP-Handshake" greeting. After
 * that, a PacketReader and a PacketWriter wrap its channels, and the DebugHost gets a ReplyChannel
 * over the same output. Every incoming packet then goes to a CommandExecutor chosen from a table
 * indexed by command set and command. The reader thread alone sets packetReader and replyWriter,
 * while the volatile flags and lastActivityTime let other threads follow progress and request
 * shutdown.
 */
package com.zalvolin.debug.server.jdwp;

import com.zalvolin.debug.server.DebugLog;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;
import com.zalvolin.debug.server.jdwp.packet.ChannelWriter;
import com.zalvolin.debug.server.jdwp.packet.ReplyChannel;
import com.zalvolin.debug.server.commands.CommandExecutor;
import com.zalvolin.debug.server.commands.UnsupportedExecutor;
import com.zalvolin.debug.server.handlers.VirtualMachineVersionHandler;
import com.zalvolin.debug.server.handlers.VirtualMachineClassesBySignatureHandler;
import com.zalvolin.debug.server.handlers.VirtualMachineAllClassesHandler;
import com.zalvolin.debug.server.handlers.VirtualMachineAllThreadsHandler;
import com.zalvolin.debug.server.handlers.VirtualMachineTopLevelThreadGroupsHandler;
import com.zalvolin.debug.server.handlers.ReturnNotImplemented;
import com.zalvolin.debug.server.handlers.VirtualMachineIdSizesHandler;
import com.zalvolin.debug.server.handlers.VirtualMachineSuspendHandler;
import com.zalvolin.debug.server.handlers.VirtualMachineResumeHandler;
import com.zalvolin.debug.server.handlers.VirtualMachineExitHandler;
import com.zalvolin.debug.server.handlers.VirtualMachineCreateStringHandler;
import com.zalvolin.debug.server.handlers.VirtualMachineCapabilitiesHandler;
import com.zalvolin.debug.server.handlers.VirtualMachineClassPathsHandler;
import com.zalvolin.debug.server.handlers.VirtualMachineDisposeObjectsHandler;
import com.zalvolin.debug.server.handlers.VirtualMachineCapabilitiesNewHandler;
import com.zalvolin.debug.server.handlers.VirtualMachineAllClassesWithGenericHandler;
import com.zalvolin.debug.server.handlers.ReferenceTypeSignatureHandler;
import com.zalvolin.debug.server.handlers.ReferenceTypeModifiersHandler;
import com.zalvolin.debug.server.handlers.ReferenceTypeFieldsHandler;
import com.zalvolin.debug.server.handlers.ReferenceTypeMethodsHandler;
import com.zalvolin.debug.server.handlers.ReferenceTypeGetValuesHandler;
import com.zalvolin.debug.server.handlers.ReferenceTypeSourceFileHandler;
import com.zalvolin.debug.server.handlers.ReferenceTypeStatusHandler;
import com.zalvolin.debug.server.handlers.ReferenceTypeInterfacesHandler;
import com.zalvolin.debug.server.handlers.ReferenceTypeClassObjectHandler;
import com.zalvolin.debug.server.handlers.ReferenceTypeSignatureWithGenericHandler;
import com.zalvolin.debug.server.handlers.ReferenceTypeFieldsWithGenericHandler;
import com.zalvolin.debug.server.handlers.ReferenceTypeMethodsWithGenericHandler;
import com.zalvolin.debug.server.commands.ReferenceTypeClassLoaderCommand;
import com.zalvolin.debug.server.commands.ClassTypeSuperclassCommand;
import com.zalvolin.debug.server.commands.ClassTypeSetValuesCommand;
import com.zalvolin.debug.server.commands.ClassTypeInvokeMethodCommand;
import com.zalvolin.debug.server.commands.ClassTypeNewInstanceCommand;
import com.zalvolin.debug.server.handlers.ArrayTypeNewInstanceHandler;
import com.zalvolin.debug.server.commands.MethodLineTableCommand;
import com.zalvolin.debug.server.commands.MethodVariableTableCommand;
import com.zalvolin.debug.server.commands.MethodVariableTableWithGenericCommand;
import com.zalvolin.debug.server.commands.ObjectReferenceReferenceTypeCommand;
import com.zalvolin.debug.server.commands.ObjectReferenceGetValuesCommand;
import com.zalvolin.debug.server.commands.ObjectReferenceSetValuesCommand;
import com.zalvolin.debug.server.commands.ObjectReferenceDisableCollectionCommand;
import com.zalvolin.debug.server.commands.ObjectReferenceEnableCollectionCommand;
import com.zalvolin.debug.server.handlers.UnsupportedLongHandler;
import com.zalvolin.debug.server.commands.ObjectReferenceInvokeMethodCommand;
import com.zalvolin.debug.server.commands.ObjectReferenceIsCollectedCommand;
import com.zalvolin.debug.server.handlers.StringReferenceValueHandler;
import com.zalvolin.debug.server.handlers.ThreadReferenceNameHandler;
import com.zalvolin.debug.server.handlers.ThreadReferenceSuspendHandler;
import com.zalvolin.debug.server.handlers.ThreadReferenceResumeHandler;
import com.zalvolin.debug.server.handlers.ThreadReferenceStatusHandler;
import com.zalvolin.debug.server.handlers.ThreadReferenceThreadGroupHandler;
import com.zalvolin.debug.server.handlers.ThreadReferenceFramesHandler;
import com.zalvolin.debug.server.handlers.ThreadReferenceFrameCountHandler;
import com.zalvolin.debug.server.handlers.ThreadReferenceOwnedMonitorsHandler;
import com.zalvolin.debug.server.handlers.ThreadReferenceCurrentContendedMonitorHandler;
import com.zalvolin.debug.server.handlers.ThreadReferenceSuspendCountHandler;
import com.zalvolin.debug.server.handlers.ThreadGroupReferenceNameHandler;
import com.zalvolin.debug.server.handlers.ThreadGroupReferenceParentHandler;
import com.zalvolin.debug.server.handlers.ThreadGroupReferenceChildrenHandler;
import com.zalvolin.debug.server.handlers.ArrayReferenceLengthHandler;
import com.zalvolin.debug.server.handlers.ArrayReferenceGetValuesHandler;
import com.zalvolin.debug.server.handlers.ArrayReferenceSetValuesHandler;
import com.zalvolin.debug.server.handlers.ClassLoaderReferenceVisibleClassesHandler;
import com.zalvolin.debug.server.commands.EventRequestSetCommand;
import com.zalvolin.debug.server.commands.EventRequestClearCommand;
import com.zalvolin.debug.server.handlers.StackFrameGetValuesHandler;
import com.zalvolin.debug.server.handlers.StackFrameSetValuesHandler;
import com.zalvolin.debug.server.handlers.StackFrameThisObjectHandler;
import com.zalvolin.debug.server.commands.ClassObjectReferenceReflectedTypeCommand;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class JdwpDebugServer {
    private static final String LOG_TAG = "JdwpDebugServer";
    /**
     * Host passed to every executor; its writer field is replaced on each new connection.
     */
    final DebugHost listener;
    /**
     * Per-connection, like replyWriter: null before the first connection and again after each one
     * closes.
     */
    PacketReader packetReader;
    PacketWriter replyWriter;
    final Transport transport;
    private Thread readerThread;
    /**
     * Set by the reader thread as serve begins; startReaderThread spins on it, and volatile makes
     * that write visible to the spinning caller.
     */
    volatile boolean started = false;
    /**
     * Becomes true once a handshake succeeds, and is published under the instance lock together
     * with notify.
     */
    volatile boolean ready = false;
    /**
     * Checked by serve between connections; stop sets it so the accept loop does not start another
     * pass.
     */
    volatile boolean closing = false;
    /**
     * Holds Long.MAX_VALUE until the first connection is accepted, then the wall-clock millis of
     * the latest accept or finished command.
     */
    volatile long lastActivityTime = Long.MAX_VALUE;
    /**
     * Row i holds command set i + 1 and entry j holds command j + 1; null rows and null entries
     * fall back to unknownCommand.
     */
    CommandExecutor[][] handlers;
    /**
     * Executor used for any command set or command the table does not cover.
     */
    CommandExecutor unknownCommand;

    /**
     * Static synchronized, so concurrent starts run one at a time; holding the new instance's lock
     * while launching means the reader thread's synchronized block that sets ready cannot finish
     * until start returns.
     */
    public static synchronized JdwpDebugServer start(DebugHost listener, Transport transport, boolean daemon) {
        JdwpDebugServer _this = new JdwpDebugServer(listener, transport);
        synchronized (_this) {
            _this.startReaderThread(daemon);
        }
        return _this;
    }

    private JdwpDebugServer(DebugHost listener, Transport transport) {
        this.listener = listener;
        this.transport = transport;
        this.unknownCommand = new UnsupportedExecutor();
        // Example: command set 1, command 1 selects VirtualMachineVersionHandler at [0][0];
        // command set 9 selects the row beginning with ObjectReferenceReferenceTypeCommand,
        // because null rows at positions 4, 6 and 7 keep later sets in place; command set 5, 7 or
        // 8 resolves to unknownCommand.
        this.handlers = new CommandExecutor[][]{new CommandExecutor[]{new VirtualMachineVersionHandler(), new VirtualMachineClassesBySignatureHandler(), new VirtualMachineAllClassesHandler(), new VirtualMachineAllThreadsHandler(), new VirtualMachineTopLevelThreadGroupsHandler(), new ReturnNotImplemented(), new VirtualMachineIdSizesHandler(), new VirtualMachineSuspendHandler(), new VirtualMachineResumeHandler(), new VirtualMachineExitHandler(), new VirtualMachineCreateStringHandler(), new VirtualMachineCapabilitiesHandler(), new VirtualMachineClassPathsHandler(), new VirtualMachineDisposeObjectsHandler(), null, null, new VirtualMachineCapabilitiesNewHandler(), null, null, new VirtualMachineAllClassesWithGenericHandler(), null}, new CommandExecutor[]{new ReferenceTypeSignatureHandler(), new ReferenceTypeClassLoaderCommand(), new ReferenceTypeModifiersHandler(), new ReferenceTypeFieldsHandler(), new ReferenceTypeMethodsHandler(), new ReferenceTypeGetValuesHandler(), new ReferenceTypeSourceFileHandler(), null, new ReferenceTypeStatusHandler(), new ReferenceTypeInterfacesHandler(), new ReferenceTypeClassObjectHandler(), null, new ReferenceTypeSignatureWithGenericHandler(), new ReferenceTypeFieldsWithGenericHandler(), new ReferenceTypeMethodsWithGenericHandler(), null, null, null}, new CommandExecutor[]{new ClassTypeSuperclassCommand(), new ClassTypeSetValuesCommand(), new ClassTypeInvokeMethodCommand(), new ClassTypeNewInstanceCommand()}, new CommandExecutor[]{new ArrayTypeNewInstanceHandler()}, null, new CommandExecutor[]{new MethodLineTableCommand(), new MethodVariableTableCommand(), null, null, new MethodVariableTableWithGenericCommand()}, null, null, new CommandExecutor[]{new ObjectReferenceReferenceTypeCommand(), new ObjectReferenceGetValuesCommand(), new ObjectReferenceSetValuesCommand(), null, new UnsupportedLongHandler(), new ObjectReferenceInvokeMethodCommand(), new ObjectReferenceDisableCollectionCommand(), new ObjectReferenceEnableCollectionCommand(), new ObjectReferenceIsCollectedCommand(), null}, new CommandExecutor[]{new StringReferenceValueHandler()}, new CommandExecutor[]{new ThreadReferenceNameHandler(), new ThreadReferenceSuspendHandler(), new ThreadReferenceResumeHandler(), new ThreadReferenceStatusHandler(), new ThreadReferenceThreadGroupHandler(), new ThreadReferenceFramesHandler(), new ThreadReferenceFrameCountHandler(), new ThreadReferenceOwnedMonitorsHandler(), new ThreadReferenceCurrentContendedMonitorHandler(), null, null, new ThreadReferenceSuspendCountHandler(), null, null}, new CommandExecutor[]{new ThreadGroupReferenceNameHandler(), new ThreadGroupReferenceParentHandler(), new ThreadGroupReferenceChildrenHandler()}, new CommandExecutor[]{new ArrayReferenceLengthHandler(), new ArrayReferenceGetValuesHandler(), new ArrayReferenceSetValuesHandler()}, new CommandExecutor[]{new ClassLoaderReferenceVisibleClassesHandler()}, new CommandExecutor[]{new EventRequestSetCommand(), new EventRequestClearCommand(), null}, new CommandExecutor[]{new StackFrameGetValuesHandler(), new StackFrameSetValuesHandler(), new StackFrameThisObjectHandler(), null}, new CommandExecutor[]{new ClassObjectReferenceReflectedTypeCommand()}};
    }

    private void startReaderThread(boolean daemon) {
        this.readerThread = new ReaderThread(this);
        this.readerThread.setName(JdwpDebugServer.class.getSimpleName() + "Reader");
        // The daemon flag decides whether this thread keeps the JVM alive.
        this.readerThread.setDaemon(daemon);
        this.readerThread.start();
        // Spins until serve sets started, so start returns only after the reader thread is
        // running.
        while (!this.started) {
        }
    }

    /**
     * closing is set before the interrupt so that, once the current accept or read is broken,
     * serve leaves its outer loop instead of accepting again; join then waits for the reader
     * thread to finish its cleanup.
     */
    public final void stop() {
        this.closing = true;
        this.readerThread.interrupt();
        try {
            this.readerThread.join();
        } catch (InterruptedException e) {
            // An InterruptedException from join is rethrown as it is, without being declared.
            throw sneakyThrow(e);
        }
    }

    private boolean isReady() {
        return this.ready;
    }

    public final long getLastActivityTime() {
        return this.lastActivityTime;
    }

    /**
     * Body of the reader thread: each pass accepts one connection, serves it until an exception
     * ends it, closes it, and loops again while closing is false.
     */
    void serve() {
        this.started = true;
        while (!this.closing) {
            Connection connection = null;
            try {
                connection = this.transport.accept();
                // Marks activity as soon as a client connects, before the handshake.
                this.lastActivityTime = System.currentTimeMillis();
                // A failed handshake goes straight to the finally block, which closes the
                // connection before the next accept.
                if (performHandshake(connection)) {
                    this.packetReader = new PacketReader(connection.inputChannel());
                    ChannelWriter channelWriter = new ChannelWriter(connection.outputChannel());
                    this.replyWriter = new PacketWriter(channelWriter);
                    // Replies from replyWriter and packets the host sends through its ReplyChannel
                    // share one ChannelWriter, so both reach the same output channel.
                    this.listener.writer = new ReplyChannel(channelWriter);
                    // Setting ready and notifying under the instance lock wakes one thread waiting
                    // on this server's monitor.
                    synchronized (this) {
                        this.ready = true;
                        notify();
                    }
                    // Has no exit condition; a connection ends only when readPacket or an executor
                    // throws.
                    while (true) {
                        this.packetReader.readPacket();
                        int cmdSet = this.packetReader.commandSet();
                        int cmd = this.packetReader.command();
                        // The checks run left to right, so the row is tested for null before its
                        // length is read, and each index is checked before use; values outside
                        // 1..length, such as 0 or a set number above 17, pick unknownCommand.
                        CommandExecutor command = (cmdSet <= 0 || cmdSet > this.handlers.length || this.handlers[cmdSet - 1] == null || cmd <= 0 || cmd > this.handlers[cmdSet - 1].length || this.handlers[cmdSet - 1][cmd - 1] == null) ? this.unknownCommand : this.handlers[cmdSet - 1][cmd - 1];
                        DebugLog.log(LOG_TAG, "Command: %s(%d %d) id = %d length = %d", command.getClass().getSimpleName(), Integer.valueOf(cmdSet), Integer.valueOf(cmd), Integer.valueOf(this.packetReader.id()), Integer.valueOf(this.packetReader.length()));
                        // The executor is given the host, the reader holding the current packet,
                        // and the reply writer.
                        command.execute(this.listener, this.packetReader, this.replyWriter);
                        this.lastActivityTime = System.currentTimeMillis();
                    }
                }
            } catch (SocketTimeoutException e) {
            } catch (ClosedByInterruptException e) {
            } catch (IOException e2) {
                // SocketTimeoutException, which SocketTransport throws when its accept is
                // interrupted, and ClosedByInterruptException, which NIO interruptible channels
                // throw when the blocked thread is interrupted, are dropped silently; other
                // IOExceptions are only logged, and the loop goes on to accept again.
                DebugLog.log(LOG_TAG, e2);
            } catch (Throwable th) {
                DebugLog.log(LOG_TAG, th);
                // Any other Throwable is logged and rethrown, ending serve and the reader thread
                // once the finally block has run.
                throw th;
            } finally {
                // Runs on every exit path; nulling the fields means a later connection never sees
                // the previous one's reader or writer.
                closeQuietly(this.packetReader);
                closeQuietly(this.replyWriter);
                closeQuietly(connection);
                this.packetReader = null;
                this.replyWriter = null;
            }
        }
    }

    /**
     * Skips null, as when a connection ended before its reader was made, and swallows every
     * Throwable so one failed close does not stop the rest.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Reads exactly as many bytes as the greeting has, 14, and loops because a channel read may
     * return fewer. Returns false on end of stream or a mismatch; on a match it echoes the same 14
     * bytes back.
     */
    private boolean performHandshake(Connection connection) throws IOException {
        ReadableByteChannel in = connection.inputChannel();
        WritableByteChannel out = connection.outputChannel();
        ByteBuffer buffer = ByteBuffer.allocateDirect("JDWP-Handshake".length());
        while (buffer.hasRemaining()) {
            if (in.read(buffer) < 0) {
                // Peer closed the connection before sending the full handshake
                return false;
            }
        }
        // flip sets limit 14 and position 0, so readString sees the bytes just read.
        buffer.flip();
        if ("JDWP-Handshake".equals(readString(buffer))) {
            // readString left position at 14; flipping again sets limit 14 and position 0, so the
            // whole greeting is written back.
            buffer.flip();
            // Loops because one write may send only part of the buffer.
            while (buffer.hasRemaining()) {
                out.write(buffer);
            }
            return true;
        }
        return false;
    }

    /**
     * Performs the same steps as the body of serve's loop, for one connection already accepted,
     * and returns early if the handshake fails.
     */
    private void serveConnection(Connection connection) throws IOException {
        this.lastActivityTime = System.currentTimeMillis();
        if (!performHandshake(connection)) {
            return;
        }
        this.packetReader = new PacketReader(connection.inputChannel());
        ChannelWriter channelWriter = new ChannelWriter(connection.outputChannel());
        this.replyWriter = new PacketWriter(channelWriter);
        this.listener.writer = new ReplyChannel(channelWriter);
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

    /**
     * Consumes the buffer from position to limit and keeps only the low seven bits of each byte:
     * 0xCA (-54) & 0x7F is 0x4A, which reads as 'J'.
     */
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
        // The unchecked cast lets the compiler infer T at the call site, so a checked exception
        // passes through a method with no throws clause; the RuntimeException return type lets
        // callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
