package com.zalvolin.debug.server.jdwp;

import com.zalvolin.debug.server.jdwp.packet.EventHandler;
import com.zalvolin.debug.server.jdwp.packet.PacketReader;
import com.zalvolin.debug.server.jdwp.packet.PacketWriter;

public abstract class PacketProcessor {

    public volatile EventHandler handler;

    public abstract short writeByte(final PacketWriter writer);

    public abstract short writeBoolean(final PacketWriter writer);

    public abstract short writeChar(final PacketWriter writer);

    public abstract short writeShort(final PacketWriter writer);

    public abstract short writeNamedString(final String value, final PacketWriter writer);

    public abstract short writeInt(final PacketWriter writer);

    public abstract short writeFloat(final PacketWriter writer);

    public abstract short readByte();

    public abstract short readBoolean();

    public abstract short readChar();

    public abstract short readShort();

    public abstract short writeNamedStringAlt(final String value, final PacketWriter writer);

    public abstract short writeDouble(final PacketWriter writer);

    public abstract short readInt();

    public abstract short writeObjectId(final PacketWriter writer);

    public abstract short writeThreadId(final PacketWriter writer);

    public abstract short writeLongValue(final long value, final PacketWriter writer);

    public abstract short writeLongAlt(final long value, final PacketWriter writer);

    public abstract short writeLongCount(final long value, final PacketWriter writer);

    public abstract short writeLongIndex(final long value, final PacketWriter writer);

    public abstract short writeLongOffset(final long value, final PacketWriter writer);

    public abstract short writeLongArray(final long count, final long[] elements, final PacketWriter writer);

    public abstract short writeLongFieldId(final long value, final PacketWriter writer);

    public abstract short writeLongMethodId(final long value, final PacketWriter writer);

    public abstract short writeLongClassId(final long value, final PacketWriter writer);

    public abstract short writeLongFrameId(final long value, final PacketWriter writer);

    public abstract short readLongValue();

    public abstract short readLongAlt();

    public abstract short readLongCount();

    public abstract short readLongIndex();

    public abstract short writeLongTag(final long value, final PacketWriter writer);

    public abstract short writeLongStatus(final long value, final PacketWriter writer);

    public abstract short writeLongFlags(final long value, final PacketWriter writer);

    public abstract short writeLongLength(final long value, final PacketWriter writer);

    public abstract short writeChunk(final long dataSize, final PacketReader source);

    public abstract short writeValueBlock(final long index, final long a, final long b, final byte[] data, final Object[] refs, final int count, final PacketWriter writer);

    public abstract short writeValueBlockAlt(final long index, final long a, final long b, final byte[] data, final Object[] refs, final int count, final PacketWriter writer);

    public abstract short writeIntAt(final long offset, final int value, final PacketWriter writer);

    public abstract short writeLongPair(final long tag, final long data, final PacketWriter writer);

    public abstract short writeLongPairAlt(final long tag, final long data, final PacketWriter writer);

    public abstract short writeLongPairCount(final long tag, final long data, final PacketWriter writer);

    public abstract short writeLongN(final long value, final PacketWriter writer);

    public abstract short writeLongArrayAlt(final long count, final long[] elements, final PacketWriter writer);

    public abstract short writeChunkAlt(final long dataSize, final PacketReader source);

    public abstract short writeWideValueBlock(final long a, final long b, final long c, final long d, final byte[] data, final Object[] refs, final int count, final PacketWriter writer);

    public abstract short writeLongO(final long value, final PacketWriter writer);

    public abstract short writeLongP(final long value, final PacketWriter writer);

    public abstract short readLongById(final long offset);

    public abstract short readLongByIdAlt(final long offset);

    public abstract short writeLongQ(final long value, final PacketWriter writer);

    public abstract short writeLongR(final long value, final PacketWriter writer);

    public abstract short writeIntPair(final long offset, final int value, final int tag, final PacketWriter writer);

    public abstract short writeLongS(final long value, final PacketWriter writer);

    public abstract short writeLongT(final long value, final PacketWriter writer);

    public abstract short writeLongU(final long value, final PacketWriter writer);

    public abstract short writeLongV(final long value, final PacketWriter writer);

    public abstract short writeLongW(final long value, final PacketWriter writer);

    public abstract short writeLongX(final long value, final PacketWriter writer);

    public abstract short writeLongY(final long value, final PacketWriter writer);

    public abstract short writeLongZ(final long value, final PacketWriter writer);

    public abstract short writeIntPairAlt(final long d, final int a, final int b, final PacketWriter writer);

    public abstract short writeIntPairChunk(final long dataSize, final int tag, final int data, final PacketReader source);

    public abstract short writeLongJ(final PacketWriter writer);

    public abstract short writeHeader(final PacketHeader header);

    public abstract short writeIntValue(final int value);

    public abstract short writeIntArray(final long count, final int[] elements, final PacketWriter writer);

    public abstract short writeIntArrayValues(final long count, final int[] elements, final Object[] refs);

    public abstract short writeLongA(final long value, final PacketWriter writer);

    public abstract short writeLongB(final long value, final PacketWriter writer);

    public abstract void flush();

    public final void setHandler(final EventHandler handler) {
        this.handler = handler;
    }
}
