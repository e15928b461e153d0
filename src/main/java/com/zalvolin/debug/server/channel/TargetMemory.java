/*
 * Implements MemoryAccess by forwarding every read and write to the DebugChannel with the timeout
 * given at construction, and decodes and encodes values as little-endian bytes. Reads fetch
 * exactly the width of the primitive and assemble it with shifts; floats and doubles go through
 * the int and long readers. Writes encode into one shared 8-byte scratch array and send only the
 * prefix they need. Pointer width follows arch.is32Bit(): 4 bytes on 32-bit targets, otherwise 8.
 */
package com.zalvolin.debug.server.channel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robovm.compiler.config.Arch;

import com.zalvolin.debug.server.memory.MemoryAccess;

/**
 * <p>
 * Implementation of the MemoryAccess interface using the debug channel bytes
 * read/write
 * </p>
 * 
 */
public final class TargetMemory implements MemoryAccess {

  private final Arch arch;

  private final DebugChannel channel;

  private final int timeout;

  /**
   * Large enough for the widest primitive, a long or double, and reused by every write method
   * instead of allocating on each call.
   */
  private final byte[] scratch = new byte[8];

  /**
   * Little-endian view of scratch, so putX(0, v) puts the least significant byte at scratch[0],
   * matching how the read methods decode.
   */
  private final ByteBuffer scratchBuffer = ByteBuffer.wrap(scratch).order(
      ByteOrder.LITTLE_ENDIAN);

  /**
   * <p>
   * Initializes a new instance of TargetMemory
   * </p>
   * 
   * @param arch
   * @param channel
   */
  public TargetMemory(Arch arch, DebugChannel channel, int timeout) {
    this.arch = arch;
    this.channel = channel;
    this.timeout = timeout;
  }

  @Override
  public final Arch getArch() {
    return arch;
  }

  @Override
  public final ByteBuffer read(long address, int size,
      ByteBuffer into) {
    byte[] bytes = channel.readBytes(address, size, timeout);
    into.order(ByteOrder.LITTLE_ENDIAN);
    // clear() sets position to 0 and limit to capacity so put starts at the front; the buffer
    // comes back unflipped, with its position just past the copied bytes.
    into.clear();
    into.put(bytes);
    return into;
  }

  @Override
  public final ByteBuffer readBuffer(long address, int size) {
    byte[] bytes = channel.readBytes(address, size, this.timeout);
    return
    ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }

  @Override
  public final byte readByte(long address) {
    return (channel.readBytes(address, 1, timeout))[0];
  }

  @Override
  public final short readShort(long address) {
    byte[] bytes = channel.readBytes(address, 2, this.timeout);
    // Each byte is masked with 0xff to stop sign extension, so bytes {0x34, 0x12} give 0x1234.
    return (short) ((bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8));
  }

  @Override
  public final char readChar(long address) {
    byte[] bytes = channel.readBytes(address, 2, this.timeout);
    return (char) ((bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8));
  }

  @Override
  public final int readInt(long address) {
    byte[] bytes = channel.readBytes(address, 4, this.timeout);
    return (bytes[0] & 0xff) | ((bytes[1] & 0xff) << 8)
        | ((bytes[2] & 0xff) << 16) | ((bytes[3] & 0xff) << 24);
  }

  @Override
  public final long readLong(long address) {
    byte[] bytes = channel.readBytes(address, 8, this.timeout);
    // Each byte is widened to long before shifting, because an int shift of 32 or more wraps its
    // distance modulo 32.
    return (long) (bytes[0] & 0xff) | ((long) (bytes[1] & 0xff) << 8)
        | ((long) (bytes[2] & 0xff) << 16) | ((long) (bytes[3] & 0xff) << 24)
        | ((long) (bytes[4] & 0xff) << 32) | ((long) (bytes[5] & 0xff) << 40)
        | ((long) (bytes[6] & 0xff) << 48)
        | ((long) (bytes[7] & 0xff) << 56);
  }

  @Override
  public final float readFloat(long address) {
    return Float.intBitsToFloat(this.readInt(address));
  }

  @Override
  public final double readDouble(long address) {
    return Double.longBitsToDouble(this.readLong(address));
  }

  @Override
  public final long readPointer(long address) {
    // On 32-bit targets the int is zero-extended, so an int of -1 yields 4294967295, not -1.
    return this.arch.is32Bit() ? (this.readInt(address) & 0xffffffffL)
        : this.readLong(address);
  }

  @Override
  public final String readString(long address) {
    return channel.readString(address, this.timeout);
  }

  @Override
  public final void writeByte(long address, byte data) {
    channel.writeBytes(address, new byte[] { data }, 0, 1, timeout);
  }

  @Override
  public final void writeChar(long address, char data) {
    this.scratchBuffer.clear();
    this.scratchBuffer.putChar(0, data);
    channel.writeBytes(address, scratch, 0, 2, this.timeout);
  }

  @Override
  public final void writeShort(long address, short data) {
    this.scratchBuffer.clear();
    this.scratchBuffer.putShort(0, data);
    channel.writeBytes(address, scratch, 0, 2, this.timeout);
  }

  @Override
  public final void writeInt(long address, int data) {
    this.scratchBuffer.clear();
    this.scratchBuffer.putInt(0, data);
    channel.writeBytes(address, scratch, 0, 4, this.timeout);
  }

  @Override
  public final void writeLong(long address, long data) {
    this.scratchBuffer.clear();
    this.scratchBuffer.putLong(0, data);
    channel.writeBytes(address, scratch, 0, 8, this.timeout);
  }

  @Override
  public final void writeFloat(long address, float data) {
    this.scratchBuffer.clear();
    this.scratchBuffer.putFloat(0, data);
    channel.writeBytes(address, scratch, 0, 4, this.timeout);
  }

  @Override
  public final void writeDouble(long address, double data) {
    this.scratchBuffer.clear();
    this.scratchBuffer.putDouble(0, data);
    channel.writeBytes(address, scratch, 0, 8, this.timeout);
  }

  @Override
  public final void writePointer(long address, long data) {
    this.scratchBuffer.clear();
    this.scratchBuffer.putLong(0, data);
    // putLong fills scratch little-endian, so on 32-bit targets sending the first 4 bytes keeps
    // the low 32 bits of data and drops the high ones.
    channel.writeBytes(address, scratch, 0, this.arch.is32Bit() ? 4 : 8, this.timeout);
  }

}
