/*
 * Immutable key naming a breakpoint location as a ClassInfo, a MethodDebugInfo and an int index.
 * equals and hashCode cover all three, so equal requests match in hash-based collections.
 */
package com.zalvolin.debug.server.soft;

import com.zalvolin.debug.compiler.MethodDebugInfo;
import com.zalvolin.debug.server.classinfo.ClassInfo;

public final class BreakpointRequest {
    private final ClassInfo classInfo;
    private final MethodDebugInfo method;
    private final int index;

    /**
     * No argument is checked; a null classInfo or method is allowed, since hashCode and equals handle
     * nulls explicitly.
     */
    public BreakpointRequest(ClassInfo classInfo, MethodDebugInfo method, int index) {
        this.classInfo = classInfo;
        this.method = method;
        this.index = index;
    }

    private ClassInfo getClassInfo() {
        return classInfo;
    }

    public final MethodDebugInfo getMethod() {
        return method;
    }

    public final int getIndex() {
        return index;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds in classInfo, index and method with multiplier 31, where a null field contributes 0,
        // keeping this consistent with equals.
        result = prime * result + ((classInfo == null) ? 0 : classInfo.hashCode());
        result = prime * result + index;
        result = prime * result + ((method == null) ? 0 : method.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison keeps equals symmetric. All three fields must match, and two
        // nulls count as a match.
        if (getClass() != obj.getClass())
            return false;
        BreakpointRequest other = (BreakpointRequest) obj;
        if (classInfo == null) {
            if (other.classInfo != null)
                return false;
        } else if (!classInfo.equals(other.classInfo))
            return false;
        if (index != other.index)
            return false;
        if (method == null) {
            if (other.method != null)
                return false;
        } else if (!method.equals(other.method))
            return false;
        return true;
    }
}
