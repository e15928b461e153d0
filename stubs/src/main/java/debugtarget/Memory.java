// Stand-in for the memory of the app's process on a device: mapped executable sections, heap and C strings (debug target).
package debugtarget;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

/** The target's address space: regions of bytes by start address, little-endian, plus a bump heap. */
final class Memory {
    static final long HEAP_BASE = 0x300000000L;
    private static final int HEAP_SIZE = 1 << 20;

    private final TreeMap<Long, byte[]> regions = new TreeMap<>();
    private final Map<Long, Integer> allocations = new TreeMap<>();
    private long heapTop = HEAP_BASE;

    Memory() {
        regions.put(HEAP_BASE, new byte[HEAP_SIZE]);
    }

    synchronized void map(long address, byte[] bytes) {
        regions.put(address, bytes.clone());
    }

    /** Allocates zeroed, 8-aligned memory. */
    synchronized long allocate(int size) {
        long address = heapTop;
        heapTop += (Math.max(size, 1) + 7) & ~7;
        if (heapTop > HEAP_BASE + HEAP_SIZE) {
            throw new IllegalStateException("Out of memory");
        }
        allocations.put(address, size);
        write(address, new byte[size]);
        return address;
    }

    synchronized boolean free(long address) {
        // This only drops the bookkeeping entry: heapTop never moves back, so freed bytes are
        // never handed out again, unlike a real process heap.
        return allocations.remove(address) != null;
    }

    synchronized byte[] read(long address, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = get(address + i);
        }
        return out;
    }

    synchronized void write(long address, byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            put(address + i, bytes[i]);
        }
    }

    /** Bytes outside every region read as 0. */
    synchronized byte get(long address) {
        Map.Entry<Long, byte[]> e = regions.floorEntry(address);
        // A real process would fail on a read of an unmapped address; here it quietly yields 0.
        if (e == null || address - e.getKey() >= e.getValue().length) {
            return 0;
        }
        return e.getValue()[(int) (address - e.getKey())];
    }

    synchronized void put(long address, byte b) {
        Map.Entry<Long, byte[]> e = regions.floorEntry(address);
        if (e == null || address - e.getKey() >= e.getValue().length) {
            throw new IllegalArgumentException("Unmapped address 0x" + Long.toHexString(address));
        }
        e.getValue()[(int) (address - e.getKey())] = b;
    }

    synchronized long getLong(long address, int size) {
        long v = 0;
        for (int i = size - 1; i >= 0; i--) {
            v = (v << 8) | (get(address + i) & 0xff);
        }
        return v;
    }

    synchronized void putLong(long address, long value, int size) {
        for (int i = 0; i < size; i++) {
            put(address + i, (byte) (value >>> (8 * i)));
        }
    }

    int getInt(long address) {
        return (int) getLong(address, 4);
    }

    void putInt(long address, int value) {
        putLong(address, value, 4);
    }

    long getPointer(long address) {
        return getLong(address, 8);
    }

    void putPointer(long address, long value) {
        putLong(address, value, 8);
    }

    /** The C string at address, without its NUL. */
    synchronized byte[] cString(long address) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte b; (b = get(address)) != 0; address++) {
            out.write(b);
        }
        return out.toByteArray();
    }
}
