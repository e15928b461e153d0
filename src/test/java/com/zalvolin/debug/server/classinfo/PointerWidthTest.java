/*
 * Checks pointer handling on a 32-bit target and subtype lookup through a hand-built class
 * registry, with target memory simulated by a little-endian byte buffer. The first test lays out
 * an object array in that buffer and reads it with VmObject, so each element pointer passes
 * through readPointer. The second builds two class infos and asks isSubclassOf through the
 * registry.
 */
package com.zalvolin.debug.server.classinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvolin.debug.server.memory.MemoryAccess;
import com.zalvolin.debug.server.thread.Value;
import com.zalvolin.debug.server.thread.VmObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robovm.compiler.config.Arch;

/**
 * 32-bit targets: pointers read from target memory are unsigned 32-bit values. Class infos built by
 * hand: subtype checks against a registry that lacks a class.
 */
public class PointerWidthTest {

    /** Little-endian target memory of 64 KiB at address 0. */
    private static final class Memory implements MemoryAccess {
        /**
         * Addresses are used directly as buffer indexes, so only 0 to 0xFFFF are valid; anything
         * higher makes ByteBuffer throw IndexOutOfBoundsException.
         */
        final ByteBuffer bytes = ByteBuffer.allocate(0x10000).order(ByteOrder.LITTLE_ENDIAN);
        final Arch arch;

        Memory(Arch arch) {
            this.arch = arch;
        }

        public Arch getArch() { return arch; }
        public ByteBuffer read(long a, int n, ByteBuffer b) { b.clear(); b.put(readBuffer(a, n)); return b; }
        /**
         * Copies n bytes into a new little-endian buffer, so the backing buffer's position and
         * limit stay untouched.
         */
        public ByteBuffer readBuffer(long a, int n) {
            byte[] d = new byte[n];
            for (int i = 0; i < n; i++) d[i] = bytes.get((int) a + i);
            return ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        }
        public byte readByte(long a) { return bytes.get((int) a); }
        public short readShort(long a) { return bytes.getShort((int) a); }
        public char readChar(long a) { return bytes.getChar((int) a); }
        public int readInt(long a) { return bytes.getInt((int) a); }
        public long readLong(long a) { return bytes.getLong((int) a); }
        public float readFloat(long a) { return bytes.getFloat((int) a); }
        public double readDouble(long a) { return bytes.getDouble((int) a); }
        /**
         * On 32-bit the int is masked to unsigned. 0x90000010 reads as the int -1879048176, which
         * without the mask would widen to 0xFFFFFFFF90000010.
         */
        public long readPointer(long a) { return arch.is32Bit() ? readInt(a) & 0xFFFFFFFFL : readLong(a); }
        public String readString(long a) { throw new UnsupportedOperationException(); }
        public void writeByte(long a, byte v) { bytes.put((int) a, v); }
        public void writeChar(long a, char v) { bytes.putChar((int) a, v); }
        public void writeShort(long a, short v) { bytes.putShort((int) a, v); }
        public void writeInt(long a, int v) { bytes.putInt((int) a, v); }
        public void writeLong(long a, long v) { bytes.putLong((int) a, v); }
        public void writeFloat(long a, float v) { bytes.putFloat((int) a, v); }
        public void writeDouble(long a, double v) { bytes.putDouble((int) a, v); }
        /**
         * On 32-bit only the low 4 bytes are written, matching the width readPointer reads.
         */
        public void writePointer(long a, long v) { if (arch.is32Bit()) writeInt(a, (int) v); else writeLong(a, v); }
    }

    @Test
    public void arrayElementPointersAboveTwoGiB() {
        // thumbv7 is a 32-bit arch, so pointers are 4 bytes wide and readPointer masks them.
        Memory memory = new Memory(Arch.thumbv7);
        ClassInfo arrayClass = new ClassInfo(0);
        arrayClass.setName("[Ljava/lang/Object;");
        arrayClass.setLoaded(true);
        Map<String, ClassInfo> classes = new HashMap<String, ClassInfo>();
        classes.put(arrayClass.getName(), arrayClass);
        ClassInfoRegistry registry = new ClassInfoRegistry(memory, null, classes, new ArrayList<ClassInfo>());
        // Ties the class pointer 0x2000, stored in the object's header below, to the array class
        // name so VmObject.read can find its class info.
        registry.putName(0x2000, arrayClass.getName());

        // Object[2] at 0x1000: class pointer, length at +8, elements from +12
        memory.writeInt(0x1000, 0x2000);
        memory.writeInt(0x1008, 2);
        // The high bit is set: this pointer lies above 2 GiB and is negative as a signed int.
        memory.writeInt(0x100C, 0x90000010);
        memory.writeInt(0x1010, 0x3000);

        VmObject array = VmObject.read(registry, memory, 0x1000);
        // The two elements sit 4 bytes apart, at 0x100C and 0x1010.
        Value[] elements = array.getElements(0, 2);
        // Must come back as the positive value 0x90000010, not sign-extended.
        assertEquals(0x90000010L, elements[0].getPointer());
        assertEquals(0x3000L, elements[1].getPointer());
    }

    /** An interface missing from the registry matches nothing; the interfaces after it are still checked. */
    @Test
    public void interfaceMissingFromTheRegistry() {
        ClassInfo job = new ClassInfo(0x100);
        job.setName("demo/Job");
        job.setLoaded(true);
        ClassInfo task = new ClassInfo(0x200);
        task.setName("demo/Task");
        // demo/Missing comes first, so the check must get past an interface it cannot resolve
        // before it reaches demo/Job.
        task.setInterfaces(Arrays.asList("demo/Missing", "demo/Job"));
        task.setLoaded(true);
        Map<String, ClassInfo> classes = new HashMap<String, ClassInfo>();
        classes.put(job.getName(), job);
        classes.put(task.getName(), task);
        ClassInfoRegistry registry = new ClassInfoRegistry(new Memory(Arch.x86_64), null, classes, new ArrayList<ClassInfo>());

        assertTrue(task.isSubclassOf(registry, "demo/Job"));
        // Neither the class nor any of its resolved interfaces is java/lang/String.
        assertFalse(task.isSubclassOf(registry, "java/lang/String"));
    }
}
