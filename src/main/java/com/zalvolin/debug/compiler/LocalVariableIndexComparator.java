/*
 * Comparator that orders LocalVariable objects by ascending index.
 */
package com.zalvolin.debug.compiler;

import java.util.Comparator;

import soot.LocalVariable;

final class LocalVariableIndexComparator implements Comparator {

    private DebugInfoPlugin plugin;
    
    private static int compareIndices(LocalVariable o1, LocalVariable o2) {
        // For example, index 2 against index 5 gives -3, so the lower index sorts first.
        return o1.getIndex() - o2.getIndex();
    }
    
    LocalVariableIndexComparator(DebugInfoPlugin plugin) {
    }

    @Override
    public final int compare(Object o1, Object o2) {
        return compareIndices((LocalVariable) o1, (LocalVariable) o2);
    }
}
