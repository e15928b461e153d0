/*
 * Orders object-file symbols by ascending address; Long.compare avoids the overflow that
 * subtracting two long addresses could cause.
 */
package com.zalvolin.debug.compiler;

import java.util.Comparator;

import org.robovm.llvm.Symbol;

final class SymbolAddressComparator implements Comparator {
    private static int compareAddresses(Symbol o1, Symbol o2) {
        return Long.compare(o1.getAddress(), o2.getAddress());
    }
    
    @Override
    public final int compare(Object o1, Object o2) {
        return compareAddresses((Symbol) o1, (Symbol) o2);
    }
}
