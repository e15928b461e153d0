/*
 * Blocks a caller until the connected VM reports an exception event, and supplies little-endian
 * encoders and decoders for primitive values over byte arrays and streams. The private constructor
 * registers the instance as a listener on the VmConnection. onException records its thread's
 * pointer in a volatile field and releases a one-count latch. awaitBreakpoint waits on that latch
 * and always unregisters the listener afterwards, so each instance serves one wait. The static
 * helpers put the least significant byte first, stream failures surface unchecked through
 * sneakyThrow, and the swap methods reverse the byte order of a value without any buffer.
 */
package com.zalvolin.debug.server.soft;

import com.zalvolin.debug.server.DebuggerException;
import com.zalvolin.debug.server.model.ClassRecord;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class BreakpointWaiter implements DebugListener {
    private VmConnection debugger;
    /**
     * Volatile because onException writes it on the thread that delivers listener events, while
     * getThreadId may be read by the thread that waited; it stays 0 until an exception event
     * arrives.
     */
    private volatile long threadId = 0;
    /**
     * Created with a count of 1, so a single onException call is enough to release the wait.
     */
    private CountLatch latch;

    /**
     * Registration happens in the constructor, so an exception event that fires before
     * awaitBreakpoint is called still reaches onException and counts down the latch before any
     * wait begins.
     */
    private BreakpointWaiter(VmConnection debugger) {
        this.latch = new CountLatch(1);
        this.debugger = debugger;
        debugger.addListener(this);
    }

    @Override
    public final void onThreadAttached(SoftThread thread) {
    }

    @Override
    public final void onThreadDetached(SoftThread thread) {
    }

    @Override
    public final void onExited() {
    }

    @Override
    public final void onThreadSuspended() {
    }

    @Override
    public final void onThreadResumed() {
    }

    @Override
    public final void onThreadStepped(SoftThread thread) {
    }

    @Override
    public final void onClassLoaded(ClassRecord clazz) {
    }

    @Override
    public final void onClassLoaded(SoftThread thread, ClassRecord clazz) {
    }

    @Override
    public final void onBreakpointHit(SoftThread thread, BreakpointRequest request) {
    }

    @Override
    public final void onException(SoftThread thread, long exception, boolean caught) {
        threadId = thread.getThreadPtr();
        // Only this callback releases the latch; every other event method is empty, so thread,
        // class and breakpoint events never end the wait.
        latch.countDown();
    }
    
    /**
     * Returns the value recorded by onException, or 0 if no exception event has arrived yet.
     */
    private long getThreadId() {
        return threadId;
    }

    // A negative timeout waits indefinitely.
    private void awaitBreakpoint(int timeout) {
        try {
            // A negative timeout is turned into Long.MAX_VALUE milliseconds. A false result from
            // await is reported as a timeout: with a timeout of 500 and no exception event within
            // 500 ms, a DebuggerException is thrown.
            if (!latch.await(timeout < 0 ? Long.MAX_VALUE : timeout, TimeUnit.MILLISECONDS)) {
                throw new DebuggerException("Waiting for breakpoint timed out");
            }
        } catch (InterruptedException e) {
            throw new DebuggerException("Waiting for breakpoint was interrupted", e);
        } finally {
            // Runs on success, timeout and interruption alike, so the listener is always removed
            // from the connection. The latch is never reset, so an instance cannot be used for a
            // second wait.
            debugger.removeListener(this);
        }
    }

    public BreakpointWaiter() {
    }

    /**
     * Exchanges the two bytes of a short: 0x1234 gives 0x3400 + 0x12 = 0x3412. Masking with 0xff
     * after the shift drops the sign bits that n >> 8 copies in for negative values.
     */
    private static short swapShort(short n) {
		return (short) (((n & 0xff) << 8) + ((n >> 8) & 0xff));

	}

	/**
	 * Reverses the four bytes, so 0x12345678 becomes 0x78563412. The top byte uses >>> so no sign
	 * bits leak in, and + works like | because the shifted bytes never overlap.
	 */
	public static int swapInt(int n) {
		return ((n & 0xff) << 24) + (((n >> 8) & 0xff) << 16)
				+ (((n >> 16) & 0xff) << 8) + (n >>> 24);
	}

	/**
	 * Same reversal across eight bytes. The 0xffL masks keep each term to a single byte, so sign
	 * extension from >> cannot leak into higher positions, including in the final >> 56 term.
	 */
	public static long swapLong(long n) {
		return ((n & 0xffL) << 56) + (((n >> 8) & 0xffL) << 48)
				+ (((n >> 16) & 0xffL) << 40) + (((n >> 24) & 0xffL) << 32)
				+ (((n >> 32) & 0xffL) << 24) + (((n >> 40) & 0xffL) << 16)
				+ (((n >> 48) & 0xffL) << 8) + ((n >> 56) & 0xffL);
	}

	/**
	 * Swaps the byte order of the raw IEEE 754 bit pattern, not of the numeric value, so the
	 * result is meaningful only as reinterpreted bits.
	 */
	private static float swapFloat(float s) {
		int f = Float.floatToIntBits(s);
		int result = ((f & 0xff) << 24) + (((f >> 8) & 0xff) << 16)
				+ (((f >> 16) & 0xff) << 8) + (f >>> 24);
		return Float.intBitsToFloat(result);
	}

	/**
	 * Double counterpart, applying the same eight-byte reversal as swapLong to the raw bits.
	 */
	private static double swapDouble(double s) {
		long f = Double.doubleToLongBits(s);
		long result = ((f & 0xffL) << 56) + (((f >> 8) & 0xffL) << 48)
				+ (((f >> 16) & 0xffL) << 40) + (((f >> 24) & 0xffL) << 32)
				+ (((f >> 32) & 0xffL) << 24) + (((f >> 40) & 0xffL) << 16)
				+ (((f >> 48) & 0xffL) << 8) + ((f >> 56) & 0xffL);
		return Double.longBitsToDouble(result);
	}

	/**
	 * Little-endian: the low byte goes to offset and the high byte to offset + 1. The buffer must
	 * hold offset + 2 bytes, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	private static void writeShort(byte[] buffer, int offset, short n) {
		buffer[offset] = (byte) (n);
		buffer[offset + 1] = (byte) (n >> 8);
	}

	/**
	 * Sign-preserving inverse of writeShort: bytes 0xFE, 0xFF combine to 0xFFFE, which the short
	 * cast turns into -2.
	 */
	private static short readShort(byte[] buffer, int offset) {
		return (short) ((buffer[offset] & 0xff) + ((buffer[offset + 1] & 0xff) << 8));
	}

	/**
	 * Reads the same layout without the short cast, so bytes 0xFE, 0xFF give 65534 instead of -2.
	 */
	private static int readUnsignedShort(byte[] buffer, int offset) {
		return (int) (buffer[offset] & 0xff)
				+ ((int) (buffer[offset + 1] & 0xff) << 8);
	}

	/**
	 * Stores the low byte first. n >>> 24 and n >> 24 give the same byte after the cast, so
	 * negative values round-trip through readInt.
	 */
	public static void writeInt(byte[] buffer, int offset, int n) {
		buffer[offset] = (byte) (n);
		buffer[offset + 1] = (byte) (n >> 8);
		buffer[offset + 2] = (byte) (n >> 16);
		buffer[offset + 3] = (byte) (n >>> 24);
	}

	/**
	 * Each byte is masked with 0xff before shifting, because Java bytes are signed and would
	 * otherwise sign-extend into the upper bits. For example, bytes 0x78, 0x56, 0x34, 0x12 yield
	 * 0x12345678.
	 */
	public static int readInt(byte[] buffer, int offset) {
		return (int) (buffer[offset] & 0xff)
				+ ((int) (buffer[offset + 1] & 0xff) << 8)
				+ ((int) (buffer[offset + 2] & 0xff) << 16)
				+ ((int) (buffer[offset + 3] & 0xff) << 24);
	}

	/**
	 * Builds the signed int the same way readInt does, then widens it with 0xffffffffL, so four
	 * 0xFF bytes give 4294967295 instead of -1.
	 */
	private static long readUnsignedInt(byte[] buffer, int offset) {
		return 0xffffffffL
				& (int) (((int) (buffer[offset] & 0xff))
						+ ((int) (buffer[offset + 1] & 0xff) << 8)
						+ ((int) (buffer[offset + 2] & 0xff) << 16)
						+ ((int) (buffer[offset + 3] & 0xff) << 24));
	}
       
    /**
     * Writes eight bytes, least significant first, at offset through offset + 7; readLong reads
     * the same layout.
     */
    public static void writeLong(byte[] buffer, int offset, long n) {
        buffer[offset] = (byte)(n & 0xFFL);
        buffer[offset+1] = (byte)((n >> 8) & 0xFFL);
        buffer[offset+2] = (byte)((n >> 16) & 0xFFL);
        buffer[offset+3] = (byte)((n >> 24) & 0xFFL);
        buffer[offset+4] = (byte)((n >> 32) & 0xFFL);
        buffer[offset+5] = (byte)((n >> 40) & 0xFFL);
        buffer[offset+6] = (byte)((n >> 48) & 0xFFL);
        buffer[offset+7] = (byte)((n >> 56) & 0xFFL);
    }

    /**
     * Each byte is cast to long before the 0xffL mask, so the mask strips the sign extension from
     * the cast and each byte contributes 0 to 255 at its own position.
     */
    public static long readLong(byte[] buffer, int offset) {
        return (((long) buffer[offset] & 0xffL))
                + ((((long) buffer[offset + 1] & 0xffL)) << 8)
                + ((((long) buffer[offset + 2] & 0xffL)) << 16)
                + ((((long) buffer[offset + 3] & 0xffL)) << 24)
                + ((((long) buffer[offset + 4] & 0xffL)) << 32)
                + ((((long) buffer[offset + 5] & 0xffL)) << 40)
                + ((((long) buffer[offset + 6] & 0xffL)) << 48)
                + ((((long) buffer[offset + 7] & 0xffL)) << 56);
    }

    /**
     * Writes the raw float bits in the same order as writeInt, so readFloat restores the value.
     */
    private static void writeFloat(byte[] buffer, int offset, float n) {
        int x = Float.floatToIntBits(n);
        buffer[offset] = (byte)(x);
        buffer[offset+1] = (byte)(x >> 8);
        buffer[offset+2] = (byte)(x >> 16);
        buffer[offset+3] = (byte)(x >>> 24);
    }

    private static float readFloat(byte[] buffer, int offset) {
        return Float.intBitsToFloat((buffer[offset] & 0xff)
                + ((buffer[offset + 1] & 0xff) << 8)
                + ((buffer[offset + 2] & 0xff) << 16)
                + ((buffer[offset + 3] & 0xff) << 24));
    }

    private static void writeDouble(byte[] buffer, int offset, double n) {
        long x = Double.doubleToLongBits(n);
        buffer[offset] = (byte)(x);
        buffer[offset+1] = (byte)(x >> 8);
        buffer[offset+2] = (byte)(x >> 16);
        buffer[offset+3] = (byte)(x >> 24);
        buffer[offset+4] = (byte)(x >> 32);
        buffer[offset+5] = (byte)(x >> 40);
        buffer[offset+6] = (byte)(x >> 48);
        buffer[offset+7] = (byte)(x >> 56);
    }

    private static double readDouble(byte[] buffer, int offset) {
        return Double.longBitsToDouble(readLong(buffer, offset));
    }

    /**
     * Catching Throwable and rethrowing through sneakyThrow lets an IOException from the stream
     * escape without a throws clause. A failure on the second write leaves one byte already
     * written.
     */
    private static void writeShort(OutputStream out, short n) {
        try {
        out.write((byte) n);
        out.write((byte) (n >> 8));
        } catch (Throwable t) {
        	throw sneakyThrow(t);
        }
    }

    /**
     * Java evaluates the left operand first, so the first byte read is the low byte; swapping the
     * operands would swap the byte order.
     */
    public static short readShort(InputStream in) {
        return (short) ((int) (readUnsignedByte(in) & 0xff)
                + ((readUnsignedByte(in) & 0xff) << 8));
    }

    public static int readUnsignedShort(InputStream in) {
        return (int) (readUnsignedByte(in) & 0xff)
                + ((int) (readUnsignedByte(in) & 0xff) << 8);
    }

    public static void writeInt(OutputStream out, int n) {
        try {
	        out.write((byte) n);
	        out.write((byte) (n >> 8));
	        out.write((byte) (n >> 16));
	        out.write((byte) (n >>> 24));
        } catch (Throwable t) {
        	throw sneakyThrow(t);
        }
    }

    public static int readInt(InputStream in) {
        return ((int) (readUnsignedByte(in) & 0xff)
                + ((int) (readUnsignedByte(in) & 0xff) << 8)
                + ((int) (readUnsignedByte(in) & 0xff) << 16) + ((int) (readUnsignedByte(in) & 0xff) << 24));
    }

    /**
     * The four reads happen left to right, as in readInt, and the final mask widens the result to
     * an unsigned value from 0 to 4294967295.
     */
    private static long readUnsignedInt(InputStream in) {
        return 0xffffffffL
                & (int) ((int) (readUnsignedByte(in) & 0xff)
                        + ((int) (readUnsignedByte(in) & 0xff) << 8)
                        + ((int) (readUnsignedByte(in) & 0xff) << 16) + ((long) (0xff & readUnsignedByte(in)) << 24));
    }

    public static void writeLong(OutputStream out, long n) {
        try {
	        out.write((byte)(n & 0xFFL));
	        out.write((byte)((n >> 8) & 0xFFL));
	        out.write((byte)((n >> 16) & 0xFFL));
	        out.write((byte)((n >> 24) & 0xFFL));
	        out.write((byte)((n >> 32) & 0xFFL));
	        out.write((byte)((n >> 40) & 0xFFL));
	        out.write((byte)((n >> 48) & 0xFFL));
	        out.write((byte)((n >> 56) & 0xFFL));
        } catch (Throwable t) {
        	throw sneakyThrow(t);
        }
    }

    /**
     * Collects eight bytes before decoding, so the stream form shares the array decoder. An end of
     * stream partway through throws, and the bytes read before it are already consumed.
     */
    public static long readLong(InputStream in) {
        byte[] buffer = new byte[8];
        for(int i=0; i<8; i++) {
        	buffer[i] = (byte) readUnsignedByte(in);
        }
        return readLong(buffer, 0);
    }

    private static void writeFloat(OutputStream out, float n) {
        try {
	        int x = Float.floatToIntBits(n);
	        out.write((byte)(x));
	        out.write((byte)(x >> 8));
	        out.write((byte)(x >> 16));
	        out.write((byte)(x >>> 24));
        } catch (Throwable t) {
        	throw sneakyThrow(t);
        }
    }

    public static float readFloat(InputStream in) {
        return Float.intBitsToFloat(readInt(in));
    }

    private static void writeDouble(OutputStream out, double n) {
        try {
	        long x = Double.doubleToLongBits(n);
	        out.write((byte)(x));
	        out.write((byte)(x >> 8));
	        out.write((byte)(x >> 16));
	        out.write((byte)(x >> 24));
	        out.write((byte)(x >> 32));
	        out.write((byte)(x >> 40));
	        out.write((byte)(x >> 48));
	        out.write((byte)(x >> 56));
        } catch (Throwable t) {
        	throw sneakyThrow(t);
        }
    }

    public static double readDouble(InputStream in) {
        return Double.longBitsToDouble(readLong(in));
    }

    /**
     * InputStream.read returns -1 at end of stream. Turning that into EOFException makes every
     * multi-byte reader built on this method fail, instead of letting the & 0xff masks turn -1
     * into 255. The EOFException is caught by the same catch block and rethrown unchanged.
     */
    public static int readUnsignedByte(InputStream in) {
        try {
        int b = in.read();
        if (-1 == b) {
            throw new EOFException("Unexpected EOF reached");
        }
        return b;
        } catch (Throwable t) {
        	throw sneakyThrow(t);
        }
    }

    // Rethrows the given throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // T is inferred as RuntimeException at each call site and the unchecked cast is erased, so
        // the original checked throwable propagates as is. The RuntimeException return type only
        // lets callers write throw sneakyThrow(t), so the compiler treats that branch as ending.
        throw (T) t;
    }
}
