// Stand-in for the JDWP analyzer library's packet buffer (not served): the data of one packet, without its 11-byte header.
package com.zalvolin.proprietary.deps.com.karelherink.jdwpanalyzer.model;

public final class Buffer {
    private final byte[] data;

    public Buffer(byte[] data) {
        this.data = data;
    }

    public byte[] getBytes() {
        return data;
    }
}
