/*
 * Models one stack frame of a suspended thread and resolves which local variables are visible in
 * it. The constructor stores the frame data and then calls loadVariables, which reads the compiled
 * method's debug info and keeps only the variables whose range covers the current line. Each kept
 * variable becomes a Variable at an address built from its base register plus its offset. The
 * variables are stored both in an ordered list and in a map by name, and findVariable and
 * getVariableNames read that map.
 */
package com.zalvolin.debug.server.soft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robovm.compiler.config.Arch;
import com.zalvolin.debug.compiler.CompiledMethod;
import com.zalvolin.debug.compiler.VariableInfo;
import com.zalvolin.debug.server.DebugLog;
import com.zalvolin.debug.server.model.ClassRecord;
import com.zalvolin.debug.server.metadata.MethodRecord;
import com.zalvolin.debug.server.values.JavaType;
import com.zalvolin.debug.server.values.Variable;

public final class SoftFrame {
    private static final String tag = "SoftFrame";
    
    private final VmConnection connection;
    private final SoftThread thread;
    private final ClassRecord method;
    private final MethodRecord methodSignature;
    private final CompiledMethod compiledMethod;
    private final int line;
    private final long framePointer;
    private final int depth;
    
    private final List<Variable> variables = new ArrayList<Variable>();
    private final Map<String, Variable> variablesByName = new HashMap<String, Variable>();

    public SoftFrame(VmConnection connection, SoftThread thread, ClassRecord method, MethodRecord methodSignature,
            CompiledMethod compiledMethod, int line, long framePointer, int depth) {
        this.connection = connection;
        this.thread = thread;
        this.method = method;
        this.methodSignature = methodSignature;
        this.compiledMethod = compiledMethod;
        this.line = line;
        this.framePointer = framePointer;
        this.depth = depth;
        
        loadVariables();
    }
    
    /**
     * Runs once, from the constructor, after every field is set, because it reads compiledMethod,
     * line, framePointer and connection.
     */
    private void loadVariables() {
        // Collect the variables whose range covers the current line
                
        List<VariableInfo> matchingVariables = new ArrayList<VariableInfo>();
        for (VariableInfo variable : compiledMethod.getDebugInfo().getVariables()) {
            if (line >= variable.getStartPc() && line <= variable.getEndPc()) {
                matchingVariables.add(variable);
            }
        }
        
        // Frame base address, aligned down to the method's frame alignment
        long baseAddr = this.framePointer + compiledMethod.getFrameOffset();
        // Clears the low bits to align the base down, which works as intended only when the
        // alignment is a power of two; with a base of 0x1007 and alignment 8, the mask ~7 gives
        // 0x1000.
        baseAddr = baseAddr & (~(compiledMethod.getFrameAlignment() - 1L));
                
        // Every branch that reaches the Variable construction sets this first, so no value carries
        // over from an earlier variable.
        long regionAddr = 0L;        
        for (VariableInfo var : matchingVariables) {
            
            // The aligned base is used only for "sp" on thumbv7 and "breg31" on arm64, while
            // "fbreg" on any architecture uses the unaligned frame pointer.
            if ((connection.getArch() == Arch.thumbv7) && (var.getBaseRegister().equals("sp"))) {
                regionAddr = baseAddr;
            } else if ((connection.getArch() == Arch.arm64) && (var.getBaseRegister().equals("breg31"))) {
                regionAddr = baseAddr;
            } else if (var.getBaseRegister().equals("fbreg")) {               
                regionAddr = this.framePointer;
            } else {
                DebugLog.log(tag, "Unsupported base register '%s' used for variable '%s' in method '%s'", var.getBaseRegister(), var.getName(), compiledMethod.getName());
                // A skipped variable is left out of both the list and the map, so findVariable
                // returns null for its name.
                continue;
            }    
            
            JavaType type = JavaType.fromDescriptor(var.getTypeDescriptor()); 
            Variable v = new Variable(connection.getMemory(), regionAddr + var.getOffset(), type);
            variables.add(v);
            // When two matching variables share a name, both stay in the list but the map keeps
            // only the later one.
            variablesByName.put(var.getName(), v);            
        }
    }

    private VmConnection getConnection() {
        return connection;
    }

    public final SoftThread getThread() {
        return thread;
    }

    public final ClassRecord getMethod() {
        return method;
    }
    public final MethodRecord getMethodSignature() {
        return methodSignature;
    }

    public final CompiledMethod getCompiledMethod() {
        return compiledMethod;
    }

    public final int getLine() {
        return line;
    }

    private long getFramePointer() {
        return framePointer;
    }
    
    private List<Variable> getVariables() {
        return variables;
    }
    
    public final Variable findVariable(String name) {
        return variablesByName.get(name);
    }
    
    public final int getDepth() {
        return depth;
    }
    
    public final Set<String> getVariableNames() {
        // HashMap.keySet returns a live view of the map, so a removal through it also removes the
        // variable from findVariable's lookups.
        return this.variablesByName.keySet();
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + " [method=" + method.getName() + "#" + methodSignature.getName() + 
                methodSignature.getDescriptor() + ", line=" + line + ", framePointer=" + framePointer + "]";
    }
}
