// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

import java.util.ArrayList;
import java.util.List;

public class Function {
    private final String name;
    private final FunctionType type;
    private final String[] parameterNames;
    private final List<BasicBlock> basicBlocks = new ArrayList<>();

    /** @param parameterNames one per parameter type; the first is the env */
    public Function(String name, FunctionType type, String... parameterNames) {
        this.name = name;
        this.type = type;
        this.parameterNames = parameterNames;
    }

    public String getName() {
        return name;
    }

    public FunctionRef ref() {
        return new FunctionRef(name, type);
    }

    public List<BasicBlock> getBasicBlocks() {
        return basicBlocks;
    }

    public BasicBlock newBasicBlock(String label) {
        BasicBlock b = new BasicBlock(label);
        basicBlocks.add(b);
        return b;
    }

    public Variable newVariable(String name, Type type) {
        return new Variable(name, type);
    }

    public VariableRef[] getParameterRefs() {
        VariableRef[] refs = new VariableRef[parameterNames.length];
        for (int i = 0; i < refs.length; i++) {
            refs[i] = new VariableRef(parameterNames[i], type.getParameterTypes()[i]);
        }
        return refs;
    }

    @Override
    public String toString() {
        VariableRef[] params = getParameterRefs();
        List<String> p = new ArrayList<>();
        for (VariableRef r : params) {
            p.add(r.toString());
        }
        StringBuilder sb = new StringBuilder("define ").append(type.getReturnType()).append(" @")
                .append(FunctionRef.quote(name)).append("(").append(String.join(", ", p)).append(") {\n");
        for (BasicBlock b : basicBlocks) {
            sb.append(b);
        }
        return sb.append("}\n").toString();
    }
}
