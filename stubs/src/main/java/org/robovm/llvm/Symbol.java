// Stand-in for the compiler host's native LLVM binding (not the real one): only what the project calls.
package org.robovm.llvm;

public class Symbol {
    private final String name;
    private final long address;
    private final long size;

    public Symbol(String name, long address, long size) {
        this.name = name;
        this.address = address;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public long getAddress() {
        return address;
    }

    public long getSize() {
        return size;
    }

    @Override
    public String toString() {
        return name + "@0x" + Long.toHexString(address) + "+" + size;
    }
}
