/*
 * Carries a binary request/reply and event protocol to a debug client over either a TCP socket or
 * a device connection. A constructor first runs the handshake on the caller's thread and only then
 * starts a daemon worker that does all further reading. Callers send requests while holding the
 * lock on this, register a PendingReply under a fresh message ID, and block until the worker
 * matches a reply frame's ID and hands over its payload. Frames with ID 0 are decoded into event
 * objects and queued for nextEvent. Either close or any read or decoding error in the worker
 * closes the stream and interrupts every thread still registered as waiting for a reply.
 */
package com.zalvolin.debug.server.channel;

import com.zalvolin.debug.server.DebugLog;
import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.classinfo.ClassInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robovm.libimobiledevice.IDeviceConnection;

/**
 * This class is responsible for transferring commands (e.g. Read memory) and
 * events between the debugger and the client. It owns a worker thread for
 * processing events. This thread is responsible for transforming the low-level
 * messages into higher-level event objects.
 * 
 * Messages are sent using the following structure:
 * 
 * struct Message { 1-byte operation; 8-byte requestId; 8-byte payloadLength;
 * byte[payloadLength]; }
 */
public final class DebugChannel implements AutoCloseable, Runnable {
    /**
     * Lowest address accepted by the read and write methods; anything below it is rejected locally
     * with a DebuggerException before any bytes are sent. Allocation, free and thread operations
     * do not check it.
     */
    private static final long MIN_VALID_ADDRESS = 0x1000;
    // Received from client
    private static final long HANDSHAKE_REQUEST = 5940074663853768511L;
    // Sent to client
    private static final long HANDSHAKE_RESPONSE = 5940074663853760801L;

    /**
     * The different operations that can be sent to the debug client.
     * 
     * <table>
     * <tr><th>On Wire</th><th>Operation</th><th>Request pay load</th><th>Response payload</th></tr>
     * <tr><td>1</td><td>Read bytes</td><td>[0:long:address,8:int:length]</td><td>byte array data</td></tr>
     * <tr><td>2</td><td>Read string</td><td>[0:long:address]</td><td>String in UTF-8 encoding</td></tr>
     * <tr><td>3</td><td>Write bytes</td><td>[0:long:address,8:int:length,12:byte array:data]</td><td>-</td></tr>
     * <tr><td>4</td><td>Set flag</td><td>[0:long:address,8:byte:value]</td><td>-</td></tr>
     * <tr><td>5</td><td>Set value</td><td>[0:long:address,8:byte:value]</td><td>-</td></tr>
     * <tr><td>6</td><td>Allocate memory</td><td>[0:int:size]</td><td>long:address</td></tr>
     * <tr><td>7</td><td>Free memory</td><td>[0:long:address]</td><td>-</td></tr>
     * <tr><td>50</td><td>Suspend thread</td><td>[0:long:thread]</td><td>-</td></tr>
     * <tr><td>51</td><td>Resume thread</td><td>[0:long:thread]</td><td>-</td></tr>
     * <tr><td>52</td><td>Set registers</td><td>[0:long:thread,8:long:pclow,16:long:pchigh,24:long:pclow2,32:long:pchigh2]</td><td>-</td></tr>
     * <tr><td>53</td><td>Invoke instance method</td><td>[0:long:thread,8:long:object,16:int:nameLen,
     *                                                  20:byte array:name,nameLen+20:int:signatureLen,nameLen+24:byte array:signature,
     *                                                  nameLen+signatureLen+24:byte:nonVirtual,nameLen+signatureLen+25:byte:ValueKind,
     *                                                  nameLen+signatureLen+26:long:arguments]</td><td>[0:long:value,8:long:valueRef]</td></tr>
     * <tr><td>54</td><td>New string</td><td>[0:long:thread,8:int:nameLen,12:byte array:name]</td><td>[0:long:value,8:long:valueRef]</td></tr>
     * <tr><td>55</td><td>New array</td><td>[0:long:thread,8:int:length,12:int:nameLen,16:byte array:name]</td><td>[0:long:value,8:long:valueRef]</td></tr>
     * <tr><td>56</td><td>New instance</td><td>[0:long:thread,8:long:class,16:int:nameLen,
     *                                                 20:byte array:name,nameLen+20:int:signatureLen,nameLen+24:byte array:signature,
     *                                                 nameLen+signatureLen+24:long:arguments]</td><td>[0:long:value,8:long:valueRef]</td></tr>
     * <tr><td>70</td><td>Set feature flag</td><td>[0:byte:enabled,1:int:nameLen,5:byte array:name]</td><td>-</td></tr>
     * </table>
     */
    private static final byte OP_READ_BYTES = 1;
    private static final byte OP_READ_STRING = 2;
    private static final byte OP_WRITE_BYTES = 3;
    private static final byte OP_WRITE_FLAG = 4;
    private static final byte OP_WRITE_VALUE = 5;
    private static final byte OP_ALLOCATE = 6;
    private static final byte OP_FREE = 7;
    private static final byte OP_SUSPEND = 50;
    private static final byte OP_RESUME = 51;
    private static final byte OP_SET_REGISTERS = 52;
    private static final byte OP_INVOKE_INSTANCE = 53;
    private static final byte OP_NEW_STRING = 54;
    private static final byte OP_NEW_ARRAY = 55;
    private static final byte OP_NEW_INSTANCE = 56;
    private static final byte OP_SET_FEATURE = 70;

    /**
     * The different events that the debug client sends us. Events are sent with
     * a message ID of 0.
     * 
     * <table>
     * <tr><th>On Wire</th><th>Event</th><th>Payload</th></tr>
     * <tr><td>100</td><td>Thread attached</td><td>[0:long:thread,8:long:env]</td></tr>
     * <tr><td>101</td><td>Thread started</td><td>[0:long:thread,8:long:env]</td></tr>
     * <tr><td>102</td><td>Thread death</td><td>[0:long:thread,8:long:env,16:long:exception]</td></tr>
     * <tr><td>103</td><td>Thread Suspended</td><td>[0:long:thread,8:long:env,16:STACK_INFO]</td></tr>
     * <tr><td>104</td><td>Thread Resumed</td><td>[0:long:thread,8:long:env]</td></tr>
     * <tr><td>105</td><td>Breakpoint</td><td>[0:long:thread,8:long:env,16:STACK_INFO]</td></tr>
     * <tr><td>106</td><td>Step complete</td><td>[0:long:thread,8:long:env,16:STACK_INFO]</td></tr>
     * <tr><td>107</td><td>Class loaded</td><td>[0:long:thread,8:long:env,16:long:classInfo,
     *                                                 24:long:class,32:STACK_INFO]</td></tr>
     * <tr><td>108</td><td>Exception catch</td><td>[0:long:thread,8:long:env,16:long:exception,
     *                                                 24:byte:caught,25:STACK_INFO]</td></tr>
     * </table>
     * 
     * The STACK_INFO is a count of for the number of stack frames, and a list
     * of the following structures:
     * 
     * struct StackFrame { 0:long:methodAddress 8:int:line 12:long:codeAddress
     * 20:int:encodedMethodLength 24:byte[encodedMethodLength] }
     */
    private static final byte EVT_THREAD_ATTACHED = 100;
    private static final byte EVT_THREAD_START = 101;
    private static final byte EVT_THREAD_DETACHED = 102;
    private static final byte EVT_SUSPENDED = 103;
    private static final byte EVT_THREAD_RESUMED = 104;
    private static final byte EVT_BREAKPOINT = 105;
    private static final byte EVT_STEPPED = 106;
    private static final byte EVT_CLASS_LOADED = 107;
    private static final byte EVT_EXCEPTION_STOP = 108;

    private static final String LOG_TAG = "DebugChannel";
    /**
     * Daemon thread running run(), started by startThread only after the handshake has succeeded;
     * close waits for it with join.
     */
    private Thread worker;
    /**
     * Exactly one of socket and connection is set by the constructors; disconnect closes whichever
     * is non-null and clears it, so a second disconnect does not close it again.
     */
    private Socket socket;
    private IDeviceConnection connection;
    /**
     * Used by the constructor during the handshake and afterwards only by the worker thread, so
     * reads never interleave.
     */
    private DataReader reader;
    /**
     * Big-endian writer shared by all request methods; frames are written field by field, so
     * writing must stay inside the lock on this to keep two frames from interleaving.
     */
    private DataOutputStream output;
    /**
     * Starts at 1 because message ID 0 marks an event frame in run; it is incremented under the
     * lock on this, since volatile alone does not make ++ atomic.
     */
    private volatile long nextMessageId = 1;
    /**
     * Set by close before the stream is closed, so the worker's catch block can tell a requested
     * shutdown from a failure and skip the error log; the worker also sets it on exit.
     */
    volatile boolean closed = false;
    /**
     * Maps message ID to the PendingReply waiting for it, guarded by its own monitor because the
     * worker and request threads both use it; the worker removes an entry when its reply arrives.
     */
    private Map pendingReplies = new HashMap();
    /**
     * Unbounded queue of decoded event objects; the worker adds and nextEvent polls, so adding
     * never blocks the reading thread.
     */
    private LinkedBlockingQueue events = new LinkedBlockingQueue();
    /**
     * Serializes disconnect, which can be run both by close and by the worker as it exits.
     */
    private Object closeLock = new Object();
    /**
     * Second long read during the handshake, exposed by getRemoteVersion.
     */
    private long remoteVersion;
    private List pending = new ArrayList();

    /**
     * Opens the reader and writer over the socket, runs the handshake on the calling thread and
     * only then starts the worker; if the handshake throws, no worker thread is created.
     */
    public DebugChannel(Socket s) {
        socket = s;
        try {
            // Request frames are small, so disabling Nagle's algorithm sends each one at once
            // instead of holding it back to be coalesced.
            socket.setTcpNoDelay(true);
            reader = new DataReader(s.getInputStream());
            output = new DataOutputStream(s.getOutputStream());
        } catch (Throwable t) {
            throw new DebuggerException("Couldn't get input/output stream for socket", t);
        }
        connection = null;
        handshake();
        startThread();
    }

    /**
     * Same order as the socket constructor, over a device connection: streams, handshake, then
     * worker; socket stays null so disconnect closes only the connection.
     */
    public DebugChannel(IDeviceConnection conn) {
        connection = conn;
        try {
            reader = new DataReader(conn.getInputStream());
            output = new DataOutputStream(conn.getOutputStream());
        } catch (Throwable t) {
            throw new DebuggerException("Couldn't get input/output stream for connection", t);
        }
        socket = null;
        handshake();
        startThread();
    }

    /**
     * Reads the client's request long and rejects any other value, answers with
     * HANDSHAKE_RESPONSE, then reads the client's version long. A mismatch surfaces as
     * DebuggerException, while checked exceptions such as EOFException pass through unwrapped via
     * rethrow.
     */
    private void handshake() {
        try {
            long question = reader.readLong();
            if (question != HANDSHAKE_REQUEST) {
                throw new DebuggerException(String.format("Incorrect handshake question: 0x%s", Long.toHexString(question)));
            }
            output.writeLong(HANDSHAKE_RESPONSE);
            remoteVersion = reader.readLong();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final long getRemoteVersion() {
        return remoteVersion;
    }

    private List getPending() {
        return pending;
    }

    /**
     * Daemon status lets the JVM exit even while the worker is blocked reading the stream.
     */
    private void startThread() {
        worker = new Thread(this);
        worker.setName("Debug Channel Thread");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Returns the next queued event, or null if none arrives within timeoutMillis; an interrupt
     * while waiting is wrapped in DebuggerException.
     */
    public final Event nextEvent(int timeoutMillis) {
        try {
            return (Event) events.poll(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new DebuggerException(e);
        }
    }

    @Override
    public final void close() {
        // Must be set before disconnect: closing the stream makes the worker's blocking read
        // throw, and with closed already true the worker treats that as a normal shutdown and does
        // not print or log it.
        closed = true;
        disconnect();
        try {
            // Waits for the worker to finish its exit path; if the closing thread is interrupted,
            // the wait ends early and the interrupt is swallowed.
            worker.join();
        } catch (InterruptedException ignored) {

        }
    }

    /**
     * Closes the transport and wakes every request thread still registered in pendingReplies.
     * Close failures are ignored and the field is cleared anyway, so a repeated call, as happens
     * when close and the worker's exit both run it, closes nothing twice.
     */
    private void disconnect() {
        synchronized (closeLock) {
            try {
                if (socket != null) {
                    socket.close();
                }
                socket = null;
            } catch (Throwable ignored) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
                connection = null;
            } catch (Throwable ignored) {
            }
            synchronized (pendingReplies) {
                for (PendingReply pr : (Collection<PendingReply>) pendingReplies.values()) {
                    // Interrupting the waiting thread is how a caller blocked for a reply is woken
                    // once the stream is gone, since no reply frame can arrive any more.
                    pr.waitingThread.interrupt();
                }
            }
        }
    }

    /**
     * Sends a read request and returns the reply payload as received, without comparing its size
     * to length. The payload length field is 12, an 8-byte address plus a 4-byte count, so reading
     * 16 bytes at 0x10000 sends a 17-byte header followed by 12 payload bytes.
     */
    public final byte[] readBytes(long address, int length, int timeout) {
        if (address < MIN_VALID_ADDRESS) {
            throw new DebuggerException(new StringBuilder().append("Can't read from 0x").append(Long.toHexString(address)).toString());
        }
        // Holding this for the whole exchange serializes requests: ID allocation, frame writing
        // and the wait for the reply all finish before another caller can send.
        synchronized (this) {
            long messageId = nextMessageId++;
            // The reply slot is registered before the frame is written, so a reply that arrives
            // immediately already finds its entry; otherwise the worker would see an unknown
            // nonzero ID and shut the channel down.
            PendingReply pr = registerReply(messageId);
            try {
                output.writeByte(OP_READ_BYTES);
                output.writeLong(messageId);
                output.writeLong(12);
                output.writeLong(address);
                output.writeInt(length);
            } catch (Throwable t) {
                throw new DebuggerException("Couldn't send request", t);
            }
            pr.awaitReply(timeout);
            // pr.data is the payload the worker stored just before counting down the reply's
            // latch.
            return pr.data;
        }
    }

    /**
     * Payload is only the 8-byte address; the reply bytes are decoded as UTF-8, so an empty reply
     * yields an empty string.
     */
    public final String readString(long address, int timeout) {
        if (address < MIN_VALID_ADDRESS) {
            throw new DebuggerException(new StringBuilder().append("Can't read from 0x").append(Long.toHexString(address)).toString());
        }
        synchronized (this) {
            long messageId = nextMessageId++;
            PendingReply pr = registerReply(messageId);
            try {
                output.writeByte(OP_READ_STRING);
                output.writeLong(messageId);
                output.writeLong(8);
                output.writeLong(address);
            } catch (Throwable t) {
                throw new DebuggerException("Couldn't send request", t);
            }
            pr.awaitReply(timeout);
            String res;
            try {
                // UTF-8 is a charset every Java platform must support, so the catch below only
                // satisfies the checked exception.
                res = new String(pr.data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new DebuggerException("Couldn't read string", e);
            }
            return res;
        }
    }

    /**
     * Writes len bytes of buf starting at offset after the address and an int count, so the length
     * field is 12 plus len; len 16 gives 28. The reply carries no data and is only awaited as an
     * acknowledgement.
     */
    public final void writeBytes(long address, byte[] buf, int offset, int len, int timeout) {
        if (address < MIN_VALID_ADDRESS) {
            throw new DebuggerException(new StringBuilder().append("Can't write to 0x").append(Long.toHexString(address)).toString());
        }
        synchronized (this) {
            long messageId = nextMessageId++;
            PendingReply pr = registerReply(messageId);
            try {
                output.writeByte(OP_WRITE_BYTES);
                output.writeLong(messageId);
                output.writeLong(12 + len);
                output.writeLong(address);
                output.writeInt(len);
                output.write(buf, offset, len);
            } catch (Throwable t) {
                throw new DebuggerException("Couldn't send request", t);
            }
            pr.awaitReply(timeout);
        }
    }

    /**
     * Uses OP_WRITE_FLAG with a 9-byte payload: the 8-byte address followed by the single byte.
     */
    public final void writeByte(long address, byte b, int timeout) {
        if (address < MIN_VALID_ADDRESS) {
            throw new DebuggerException(new StringBuilder().append("Can't write to 0x").append(Long.toHexString(address)).toString());
        }
        synchronized (this) {
            long messageId = nextMessageId++;
            PendingReply pr = registerReply(messageId);
            try {
                output.writeByte(OP_WRITE_FLAG);
                output.writeLong(messageId);
                output.writeLong(9);
                output.writeLong(address);
                output.writeByte(b);
            } catch (Throwable t) {
                throw new DebuggerException("Couldn't send request", t);
            }
            pr.awaitReply(timeout);
        }
    }

    /**
     * Same 9-byte layout as writeByte but with OP_WRITE_VALUE, so the client tells the two writes
     * apart by opcode alone.
     */
    public final void writeByteValue(long address, byte value, int timeout) {
        if (address < MIN_VALID_ADDRESS) {
            throw new DebuggerException(new StringBuilder().append("Can't write to 0x").append(Long.toHexString(address)).toString());
        }
        synchronized (this) {
            long messageId = nextMessageId++;
            PendingReply pr = registerReply(messageId);
            try {
                output.writeByte(OP_WRITE_VALUE);
                output.writeLong(messageId);
                output.writeLong(9);
                output.writeLong(address);
                output.writeByte(value);
            } catch (Throwable t) {
                throw new DebuggerException("Couldn't send request", t);
            }
            pr.awaitReply(timeout);
        }
    }

    /**
     * Asks the client for size bytes and returns the address from the first 8 reply bytes, read
     * big-endian. Its only caller is packArguments, which runs while the lock on this is already
     * held, so this nested synchronized block simply re-enters it.
     */
    private long allocateMemory(int size, int timeout) {
        synchronized (this) {
            long messageId = nextMessageId++;
            PendingReply pr = registerReply(messageId);
            try {
                output.writeByte(OP_ALLOCATE);
                output.writeLong(messageId);
                output.writeLong(4);
                output.writeInt(size);
            } catch (Throwable t) {
                throw new DebuggerException("Couldn't send request", t);
            }
            pr.awaitReply(timeout);
            return ByteBuffer.wrap(pr.data).order(ByteOrder.BIG_ENDIAN).getLong(0);
        }
    }

    /**
     * Releases a block obtained from allocateMemory; used after an invoke or construction
     * completes, when sending it fails, and when copying arguments fails.
     */
    private void freeMemory(long address, int timeout) {
        synchronized (this) {
            long messageId = nextMessageId++;
            PendingReply pr = registerReply(messageId);
            try {
                output.writeByte(OP_FREE);
                output.writeLong(messageId);
                output.writeLong(8);
                output.writeLong(address);
            } catch (Throwable t) {
                throw new DebuggerException("Couldn't send request", t);
            }
            pr.awaitReply(timeout);
        }
    }

    /**
     * Payload is only the 8-byte thread pointer; the reply is awaited as an acknowledgement and
     * its data is not used.
     */
    public final void suspendThread(long threadPtr, int timeout) {
        synchronized (this) {
            long messageId = nextMessageId++;
            PendingReply pr = registerReply(messageId);
            try {
                output.writeByte(OP_SUSPEND);
                output.writeLong(messageId);
                output.writeLong(8);
                output.writeLong(threadPtr);
            } catch (Throwable t) {
                throw new DebuggerException("Couldn't send request", t);
            }
            pr.awaitReply(timeout);
        }
    }

    /**
     * Mirrors suspendThread with OP_RESUME and the same 8-byte payload.
     */
    public final void resumeThread(long threadPtr, int timeout) {
        synchronized (this) {
            long messageId = nextMessageId++;
            PendingReply pr = registerReply(messageId);
            try {
                output.writeByte(OP_RESUME);
                output.writeLong(messageId);
                output.writeLong(8);
                output.writeLong(threadPtr);
            } catch (Throwable t) {
                throw new DebuggerException("Couldn't send request", t);
            }
            pr.awaitReply(timeout);
        }
    }

    /**
     * Payload is 40 bytes: the thread pointer followed by the four values, each an 8-byte
     * big-endian long in parameter order.
     */
    public final void setRegisters(long threadPtr, long pclow, long pchigh, long pclow2, long pchigh2, int timeout) {
        synchronized (this) {
            long messageId = nextMessageId++;
            PendingReply pr = registerReply(messageId);
            try {
                output.writeByte(OP_SET_REGISTERS);
                output.writeLong(messageId);
                output.writeLong(40);
                output.writeLong(threadPtr);
                output.writeLong(pclow);
                output.writeLong(pchigh);
                output.writeLong(pclow2);
                output.writeLong(pchigh2);
            } catch (Throwable t) {
                throw new DebuggerException("Couldn't send request", t);
            }
            pr.awaitReply(timeout);
        }
    }

    /**
     * Copies the arguments into target memory, sends the invoke with that block's address, frees
     * the block once the reply arrives, then decodes the first reply long according to kind; the
     * second reply long is returned alongside as refId.
     */
    public final InvokeResult invokeInstance(long threadPtr, long object, String name, String signature, boolean nonVirtual, ValueKind kind, int timeout, Object... args) {
        synchronized (this) {
            // Argument packing runs its own allocate and write requests before this message ID is
            // taken, so those replies are complete before this request is sent.
            long argsPtr = packArguments(args, timeout);
            long messageId = nextMessageId++;
            PendingReply pr = registerReply(messageId);
            try {
                byte[] nb = name.getBytes("UTF-8");
                byte[] sb = signature.getBytes("UTF-8");
                // Example: name "toString" (8 bytes) and signature "()Ljava/lang/String;" (20
                // bytes) give 8+8+4+8+4+20+1+1+8 = 62.
                int totalLen = 8 + 8 + 4 + nb.length + 4 + sb.length + 1 + 1 + 8;
                output.writeByte(OP_INVOKE_INSTANCE);
                output.writeLong(messageId);
                output.writeLong(totalLen);
                output.writeLong(threadPtr);
                output.writeLong(object);
                output.writeInt(nb.length);
                output.write(nb);
                output.writeInt(sb.length);
                output.write(sb);
                output.writeByte(nonVirtual ? 0xff : 0);
                output.writeByte(kind.getCode());
                output.writeLong(argsPtr);
            } catch (Throwable t) {
                // On a send failure the argument block is freed before the error is raised, so it
                // is not left allocated in the target.
                if (argsPtr != 0) {
                    freeMemory(argsPtr, timeout);
                }
                throw new DebuggerException("Couldn't send request", t);
            }
            pr.awaitReply(timeout);
            if (argsPtr != 0) {
                freeMemory(argsPtr, timeout);
            }
            // Replies are read big-endian, matching the byte order DataOutputStream uses for
            // frames, even though packed arguments are little-endian.
            ByteBuffer bb = ByteBuffer.wrap(pr.data).order(ByteOrder.BIG_ENDIAN);
            long rawValue = bb.getLong(0);
            long refId = bb.getLong(8);
            Object value;
            // Primitive kinds are taken from the low bits of the 64-bit value: 0x1FF as Byte
            // becomes (byte) 0xFF = -1, and as Char the unsigned 0x01FF. Float reinterprets the
            // low 32 bits as IEEE bits, Void yields null, and any other kind is wrapped as a
            // Pointer.
            switch (kind) {
            case Boolean:
                value = rawValue != 0;
                break;
            case Byte:
                value = (byte) (rawValue & 0xff);
                break;
            case Char:
                value = (char) (rawValue & 0xffff);
                break;
            case Short:
                value = (short) (rawValue & 0xffff);
                break;
            case Integer:
                value = (int) rawValue;
                break;
            case Long:
                value = rawValue;
                break;
            case Float:
                value = Float.intBitsToFloat((int) rawValue);
                break;
            case Double:
                value = Double.longBitsToDouble(rawValue);
                break;
            case Void:
                value = null;
                break;
            default:
                value = new Pointer(rawValue);
            }
            return new InvokeResult(value, refId);
        }
    }

    /**
     * Same packing and framing as invokeInstance without the nonVirtual and kind bytes, so the
     * payload is two bytes shorter; the result is always wrapped as a Pointer.
     */
    public final InvokeResult newInstance(long threadPtr, long clazz, String name, String signature, int timeout, Object... args) {
        synchronized (this) {
            long argsPtr = packArguments(args, timeout);
            long messageId = nextMessageId++;
            PendingReply pr = registerReply(messageId);
            try {
                byte[] nb = name.getBytes("UTF-8");
                byte[] sb = signature.getBytes("UTF-8");
                int totalLen = 8 + 8 + 4 + nb.length + 4 + sb.length + 8;
                output.writeByte(OP_NEW_INSTANCE);
                output.writeLong(messageId);
                output.writeLong(totalLen);
                output.writeLong(threadPtr);
                output.writeLong(clazz);
                output.writeInt(nb.length);
                output.write(nb);
                output.writeInt(sb.length);
                output.write(sb);
                output.writeLong(argsPtr);
            } catch (Throwable t) {
                if (argsPtr != 0) {
                    freeMemory(argsPtr, timeout);
                }
                throw new DebuggerException("Couldn't send request", t);
            }
            pr.awaitReply(timeout);
            if (argsPtr != 0) {
                freeMemory(argsPtr, timeout);
            }
            ByteBuffer bb = ByteBuffer.wrap(pr.data).order(ByteOrder.BIG_ENDIAN);
            long rawValue = bb.getLong(0);
            long refId = bb.getLong(8);
            Pointer value = new Pointer(rawValue);
            return new InvokeResult(value, refId);
        }
    }

    /**
     * Encodes each argument into its own 8-byte slot, little-endian, and copies the buffer into a
     * freshly allocated target block. Returns 0 for an empty argument list, which callers use to
     * skip freeing. Example: (Integer 7, Boolean true) gives 16 bytes, 07 and seven zeros, then 01
     * and seven zeros.
     */
    private long packArguments(Object[] args, int timeout) {
        long argsPtr = 0;
        if (args.length > 0) {
            // Requested size matches the local buffer below: 8 bytes per argument.
            argsPtr = allocateMemory(args.length * 8, timeout);
            byte[] b = new byte[args.length << 3];
            ByteBuffer argsBuf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            int offset = 0;
            for (Object arg : args) {
                if (arg instanceof Boolean) {
                    // Narrow types fill only the start of their slot; the rest stays zero because
                    // the array is freshly allocated.
                    argsBuf.put(offset, (Boolean) arg ? (byte) 1 : (byte) 0);
                } else if (arg instanceof Byte) {
                    argsBuf.put(offset, (Byte) arg);
                } else if (arg instanceof Character) {
                    argsBuf.putChar(offset, (Character) arg);
                } else if (arg instanceof Short) {
                    argsBuf.putShort(offset, (Short) arg);
                } else if (arg instanceof Integer) {
                    argsBuf.putInt(offset, (Integer) arg);
                } else if (arg instanceof Long) {
                    argsBuf.putLong(offset, (Long) arg);
                } else if (arg instanceof Float) {
                    argsBuf.putFloat(offset, (Float) arg);
                } else if (arg instanceof Double) {
                    argsBuf.putDouble(offset, (Double) arg);
                } else if (arg instanceof Pointer) {
                    // A Pointer is passed by its raw address, laid out the same way as a long.
                    argsBuf.putLong(offset, ((Pointer) arg).address);
                } else {
                    throw new DebuggerException(new StringBuilder().append("Unknown argument type: ").append(arg).toString());
                }
                offset += 8;
            }
            try {
                // If copying into the target fails, the block is freed and the original throwable
                // is rethrown unchanged.
                writeBytes(argsPtr, b, 0, b.length, timeout);
            } catch (Throwable t) {
                freeMemory(argsPtr, timeout);
                throw t;
            }
        }
        return argsPtr;
    }

    /**
     * Payload is the thread pointer, the UTF-8 byte count and the bytes, so "abc" gives 8+4+3 =
     * 15. The reply's two longs become the string pointer and refId.
     */
    public final InvokeResult newString(long threadPtr, String text, int timeout) {
        synchronized (this) {
            long messageId = nextMessageId++;
            PendingReply pr = registerReply(messageId);
            try {
                byte[] nb = text.getBytes("UTF-8");
                int totalLen = 8 + 4 + nb.length;
                output.writeByte(OP_NEW_STRING);
                output.writeLong(messageId);
                output.writeLong(totalLen);
                output.writeLong(threadPtr);
                output.writeInt(nb.length);
                output.write(nb);
            } catch (Throwable t) {
                throw new DebuggerException("Couldn't send request", t);
            }
            pr.awaitReply(timeout);
            ByteBuffer bb = ByteBuffer.wrap(pr.data).order(ByteOrder.BIG_ENDIAN);
            long stringPtr = bb.getLong(0);
            long refId = bb.getLong(8);
            return new InvokeResult(new Pointer(stringPtr), refId);
        }
    }

    /**
     * Sends the element count and the component type's name in UTF-8, so the payload length is 16
     * plus the name's byte count; the reply is decoded like newString's.
     */
    public final InvokeResult newArray(long threadPtr, int length, ClassInfo componentType, int timeout) {
        synchronized (this) {
            long messageId = nextMessageId++;
            PendingReply pr = registerReply(messageId);
            try {
                byte[] nb = componentType.getName().getBytes("UTF-8");
                int totalLen = 8 + 4 + 4 + nb.length;
                output.writeByte(OP_NEW_ARRAY);
                output.writeLong(messageId);
                output.writeLong(totalLen);
                output.writeLong(threadPtr);
                output.writeInt(length);
                output.writeInt(nb.length);
                output.write(nb);
            } catch (Throwable t) {
                throw new DebuggerException("Couldn't send request", t);
            }
            pr.awaitReply(timeout);
            ByteBuffer bb = ByteBuffer.wrap(pr.data).order(ByteOrder.BIG_ENDIAN);
            long arrayPtr = bb.getLong(0);
            long refId = bb.getLong(8);
            return new InvokeResult(new Pointer(arrayPtr), refId);
        }
    }

    public final void enableFeature(String name, int timeout) {
        setFeature(name, true, timeout);
    }

    public final void disableFeature(String name, int timeout) {
        setFeature(name, false, timeout);
    }

    /**
     * Payload is the enabled byte (0xff or 0), a 4-byte name length and the UTF-8 name, hence 5
     * plus the byte count.
     */
    private void setFeature(String name, boolean enabled, int timeout) {
        synchronized (this) {
            long messageId = nextMessageId++;
            PendingReply pr = registerReply(messageId);
            try {
                byte[] nb = name.getBytes("UTF-8");
                int totalLen = 5 + nb.length;
                output.writeByte(OP_SET_FEATURE);
                output.writeLong(messageId);
                output.writeLong(totalLen);
                output.writeByte(enabled ? 0xff : 0);
                output.writeInt(nb.length);
                output.write(nb);
            } catch (Throwable t) {
                throw new DebuggerException("Couldn't send request", t);
            }
            pr.awaitReply(timeout);
        }
    }

    /**
     * Stores the slot under the map's monitor, the same one the worker holds while matching
     * replies and disconnect holds while interrupting waiters. Reusing an ID would replace the
     * earlier slot, which the increasing counter avoids.
     */
    private PendingReply registerReply(long messageId) {
        PendingReply pr;
        synchronized (pendingReplies) {
            pr = new PendingReply();
            pendingReplies.put(messageId, pr);
        }
        return pr;
    }

    /**
     * Reads one frame per iteration: opcode byte, message ID, payload length, payload. A
     * registered ID completes that request, ID 0 is decoded as an event onto the queue, and any
     * other ID, an unknown event code or a short payload throws and ends the loop, as does the
     * stream closing.
     */
    @Override
    public final void run() {
        DebugLog.log(LOG_TAG, "Starting debug channel thread");
        try {
            while (!closed) {
                byte event = reader.readByte();
                long messageId = reader.readLong();
                byte[] payload = readPayload(reader.readLong());
                int payloadLength = payload.length;
                // Dispatch happens inside the map's monitor; the handlers only parse and add to an
                // unbounded queue, so the monitor is held briefly.
                synchronized (pendingReplies) {
                    PendingReply pr = (PendingReply) pendingReplies.get(messageId);
                    if (pr != null) {
                        // The entry is removed so its ID cannot be matched twice, and data is set
                        // before the latch is counted down so the woken thread sees the payload.
                        pendingReplies.remove(messageId);
                        pr.result = messageId;
                        pr.data = payload;
                        pr.latch.countDown();
                    } else if (messageId == 0) {
                        switch(event) {
                        // Started and attached threads both produce a ThreadAttachedEvent, so
                        // consumers cannot tell them apart.
                        case EVT_THREAD_START: // Fall through
                        case EVT_THREAD_ATTACHED:
                            onThreadAttached(payload);
                            break;
                        case EVT_THREAD_DETACHED:
                            onThreadDetached(payload);
                            break;
                        case EVT_BREAKPOINT: // Fall through
                        case EVT_STEPPED: // Fall through
                        case EVT_EXCEPTION_STOP: // Fall through
                        case EVT_SUSPENDED:
                            onThreadStopped(event, payload);
                            break;
                        case EVT_THREAD_RESUMED:
                            onThreadResumed(payload);
                            break;
                        case EVT_CLASS_LOADED:
                            onClassLoaded(payload);
                            break;
                        default:
                            throw new DebuggerException(new StringBuilder().append("Unknown event: ").append(event).toString());
                        }
                    } else {
                        // A nonzero ID with no registered slot is fatal: the worker stops and the
                        // channel closes.
                        throw new DebuggerException(new StringBuilder().append("Unhandled message: ").append(event).append(", ")
                                .append(messageId).append(", ").append(payloadLength).toString());
                    }
                }
            }
        } catch (Throwable t) {
            // Errors are reported only when close did not request the shutdown; after close the
            // failing read is expected.
            if (!closed) {
                t.printStackTrace();
                DebugLog.log(LOG_TAG, new StringBuilder().append("Error in debug channel thread: ").append(t.getMessage()).toString());
            }
        }
        // Set here as well, so isClosed turns true after a worker failure and not only after
        // close.
        closed = true;
        DebugLog.log(LOG_TAG, "Shutting down debug channel thread");
        // Closing from the worker side interrupts every request still waiting, since no further
        // replies can be read.
        disconnect();
    }

    /**
     * Rejects negative lengths and lengths above Integer.MAX_VALUE, then reads in chunks of at
     * most 8192 bytes so a bogus large length does not allocate its full size before data arrives.
     * Example: 20000 is read as 8192, 8192 and 3616; 0 skips the loop and returns an empty array.
     */
    private byte[] readPayload(long length) throws IOException {
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new DebuggerException(new StringBuilder().append("Invalid payload length: ").append(length).toString());
        }
        int remaining = (int) length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(remaining, 8192));
        byte[] chunk = new byte[Math.min(remaining, 8192)];
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            reader.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Maps an event code to its decoder with the same cases run dispatches inline; an unknown code
     * throws DebuggerException.
     */
    private void handleEvent(byte event, byte[] payload) {
        switch(event) {
        case EVT_THREAD_ATTACHED: // Fall through
        case EVT_THREAD_START:
            onThreadAttached(payload);
            return;
        case EVT_THREAD_DETACHED:
            onThreadDetached(payload);
            return;
        case EVT_SUSPENDED: // Fall through
        case EVT_BREAKPOINT: // Fall through
        case EVT_STEPPED: // Fall through
        case EVT_EXCEPTION_STOP:
            onThreadStopped(event, payload);
            return;
        case EVT_THREAD_RESUMED:
            onThreadResumed(payload);
            return;
        case EVT_CLASS_LOADED:
            onClassLoaded(payload);
            return;
        default:
            throw new DebuggerException(new StringBuilder().append("Unknown event: ").append(event).toString());
        }
    }

    /**
     * Payload is two big-endian longs, the thread and env pointers; a shorter payload makes
     * readLong throw EOFException, which rethrow passes on unwrapped.
     */
    private void onThreadAttached(byte[] payload) {
        try {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(payload));
            long threadPtr = din.readLong();
            long envPtr = din.readLong();
            events.add(new ThreadAttachedEvent(threadPtr, envPtr));
            DebugLog.log(LOG_TAG, new StringBuilder().append("Event: Thread attached, java obj: 0x").append(Long.toHexString(threadPtr))
                    .append(", thread: 0x").append(Long.toHexString(envPtr)).toString());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads the thread, env and exception pointers in that order and queues a ThreadDeathEvent for
     * them.
     */
    private void onThreadDetached(byte[] payload) {
        try {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(payload));
            long threadPtr = din.readLong();
            long envPtr = din.readLong();
            long exceptionPtr = din.readLong();
            events.add(new ThreadDeathEvent(threadPtr, envPtr, exceptionPtr));
            DebugLog.log(LOG_TAG, new StringBuilder().append("Event: Thread detached, java obj: 0x").append(Long.toHexString(threadPtr))
                    .append(", thread: 0x").append(Long.toHexString(envPtr)).append(", exception: 0x").append(Long.toHexString(exceptionPtr))
                    .toString());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Only EVT_EXCEPTION_STOP carries the exception pointer and caught byte before the stack; for
     * the other three codes exceptionPtr stays 0 and caught stays true. Any nonzero caught byte
     * counts as caught.
     */
    private void onThreadStopped(byte event, byte[] payload) {
        try {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(payload));
            long threadPtr = din.readLong();
            long envPtr = din.readLong();
            long exceptionPtr = 0;
            boolean caught = true;
            if (event == EVT_EXCEPTION_STOP) {
                exceptionPtr = din.readLong();
                caught = din.readByte() != 0;
            }
            // The stack info starts right after the fixed fields, so it is read only after the
            // optional exception fields have been consumed.
            FrameInfo[] frames = readStackFrames(din);
            StopReason reason;
            switch (event) {
            case EVT_BREAKPOINT:
                reason = StopReason.Breakpoint;
                break;
            case EVT_EXCEPTION_STOP:
                reason = StopReason.Exception;
                break;
            case EVT_STEPPED:
                reason = StopReason.Stepped;
                break;
            case EVT_SUSPENDED:
                reason = StopReason.Suspended;
                break;
            // Not reached from run, which routes only the four stop codes here, but it keeps
            // reason definitely assigned.
            default:
                throw new DebuggerException("Unknown stop reason: " + event);
            }
            events.add(new StopEvent(reason, threadPtr, envPtr, exceptionPtr, caught, frames));
            DebugLog.log(LOG_TAG, new StringBuilder().append("Event: Thread stopped, reason: ").append(reason).append(", java obj: 0x")
                    .append(Long.toHexString(threadPtr)).append(", thread: 0x").append(Long.toHexString(envPtr)).append(", frames: ")
                    .append(frames.length).toString());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Reads a frame count and then that many frames, each a method pointer, line, code address and
     * a length-prefixed UTF-8 method string.
     */
    private static FrameInfo[] readStackFrames(DataInputStream din) {
        try {
            int numFrames = din.readInt();
            // Each frame needs at least 24 bytes (8+4+8+4) before its string, so the count is
            // capped by the bytes left; with 50 left at most 2 frames are accepted. On a
            // byte-array stream available() is the exact remaining count.
            if (numFrames < 0 || numFrames > din.available() / 24) {
                throw new DebuggerException("Invalid stack frame count: " + numFrames);
            }
            FrameInfo[] res = new FrameInfo[numFrames];
            for (int i = 0; i < numFrames; i++) {
                long methodPtr = din.readLong();
                int line = din.readInt();
                long codeAddress = din.readLong();
                int snLen = din.readInt();
                // Checking the string length against the bytes left makes a corrupt value fail
                // with a clear message instead of a large allocation.
                if (snLen < 0 || snLen > din.available()) {
                    throw new DebuggerException("Invalid method name length: " + snLen);
                }
                byte[] sn = new byte[snLen];
                din.readFully(sn);
                res[i] = new FrameInfo(new String(sn, "UTF-8"), methodPtr, line, codeAddress);
            }
            return res;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Same two-long payload as a thread attach, queued as a ThreadResumedEvent.
     */
    private void onThreadResumed(byte[] payload) {
        try {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(payload));
            long threadPtr = din.readLong();
            long envPtr = din.readLong();
            events.add(new ThreadResumedEvent(threadPtr, envPtr));
            DebugLog.log(LOG_TAG, new StringBuilder().append("Event: Thread resumed, java obj: 0x").append(Long.toHexString(threadPtr))
                    .append(", thread: 0x").append(Long.toHexString(envPtr)).toString());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Payload is four longs, 32 bytes, optionally followed by stack info; a payload of exactly 32
     * bytes leaves frames null rather than an empty array, so consumers must handle null.
     */
    private void onClassLoaded(byte[] payload) {
        try {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(payload));
            long threadPtr = din.readLong();
            long envPtr = din.readLong();
            long classAddress = din.readLong();
            long loadAddress = din.readLong();
            FrameInfo[] frames = null;
            if (payload.length > 32) {
                frames = readStackFrames(din);
            }
            events.add(new ClassLoadedEvent(threadPtr, envPtr, classAddress, loadAddress, frames));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final boolean isClosed() {
        return closed;
    }

    /**
     * Throws t itself, checked or not, without wrapping, by casting to a type parameter the
     * compiler infers as unchecked at each call site. It never returns; the RuntimeException
     * return type only lets callers write throw rethrow(t) so the compiler sees control end there.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
