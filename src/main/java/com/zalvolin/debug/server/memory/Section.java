/*
 * Pairs an inclusive address range of an executable section with the region that holds its bytes,
 * so a lookup can test an address before reading it.
 */
package com.zalvolin.debug.server.memory;

final class Section {
    private String sectionName;

    private String segmentName;

    private final long address;

    private long size;

    private final long endAddress;

    final MemoryRegion region;

    public Section(String sectionName, String segmentName, long address, long size, MemoryRegion region) {
        this.address = address;
        // The end is inclusive: address 0x1000 with size 0x10 ends at 0x100F. A size of 0 puts the
        // end below the start, so contains never matches.
        endAddress = address + size - 1L;
        this.region = region;
    }

    public final boolean contains(long value) {
        return (address <= value && endAddress >= value);
    }
}
