/*
 * Holds one breakpoint as a class, a method's debug info and a source line, and gives it value
 * equality so the debugger's breakpoint list can find and remove it by content. Instances are
 * immutable; any of the three fields may be null, and both equality and hashing treat two nulls as
 * equal.
 */
package com.zalvolin.debug.server.channel;

import com.zalvolin.debug.compiler.MethodDebugInfo;
import com.zalvolin.debug.server.classinfo.ClassInfo;

public final class BreakpointLocation {
    private final ClassInfo classInfo;
    private final MethodDebugInfo method;
    private final int line;

    public BreakpointLocation(ClassInfo classInfo, MethodDebugInfo method, int line) {
        this.classInfo = classInfo;
        this.method = method;
        this.line = line;
    }

    private ClassInfo getClassInfo() {
        return this.classInfo;
    }

    public final MethodDebugInfo getMethodDebugInfo() {
        return this.method;
    }

    public final int getLine() {
        return this.line;
    }

    @Override
    public final int hashCode() {
        int result = 1;
        // Mixes the class, then the line, then the method with the usual 31 multiplier; a null
        // field contributes 0, which keeps hashing consistent with equals.
        int hash = 31 * result + (this.classInfo == null?0: this.classInfo.hashCode());
        hash = 31 * hash + this.line;
        hash = 31 * hash + (this.method == null?0: this.method.hashCode());
        return hash;
    }

    @Override
    public final boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(obj == null) {
            return false;
        } else if(this.getClass() != obj.getClass()) {
            return false;
        } else {
            BreakpointLocation other = (BreakpointLocation)obj;
            if(this.classInfo == null) {
                if(other.classInfo != null) {
                    return false;
                }
            } else if(!this.classInfo.equals(other.classInfo)) {
                return false;
            }

            if(this.line != other.line) {
                return false;
            } else {
                if(this.method == null) {
                    if(other.method != null) {
                        return false;
                    }
                } else if(!this.method.equals(other.method)) {
                    return false;
                }

                return true;
            }
        }
    }
}
