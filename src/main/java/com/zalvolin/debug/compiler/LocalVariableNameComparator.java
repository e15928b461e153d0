/*
 * Orders Soot local variables by name, so ScopeNode's variable sets stay alphabetical and keep
 * only one entry per name.
 */
package com.zalvolin.debug.compiler;

import java.util.Comparator;

import soot.LocalVariable;

final class LocalVariableNameComparator implements Comparator {

    private ScopeNode scope;

    LocalVariableNameComparator(ScopeNode scopeNode) {

    }

    private static int compareNames(LocalVariable o1, LocalVariable o2) {
        return o1.getName().compareTo(o2.getName());
    }

    @Override
    public final int compare(Object o1, Object o2) {
        LocalVariable lv1 = (LocalVariable) o1;
        LocalVariable lv2 = (LocalVariable) o2;
        // Plain String.compareTo, so "a" sorts before "b" and a null name throws
        // NullPointerException.
        return lv1.getName().compareTo(lv2.getName());
    }
}
