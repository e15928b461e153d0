// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

import java.util.ArrayList;
import java.util.List;

public class Body {
    private final SootMethod method;
    private final PatchingChain<Unit> units = new PatchingChain<>();
    private final List<Local> locals = new ArrayList<>();
    private final List<LocalVariable> localVariables = new ArrayList<>();

    public Body(SootMethod method) {
        this.method = method;
    }

    public SootMethod getMethod() {
        return method;
    }

    public PatchingChain<Unit> getUnits() {
        return units;
    }

    /**
     * Soot returns locals as a Chain; this stub keeps them in a plain list.
     */
    public List<Local> getLocals() {
        return locals;
    }

    public List<LocalVariable> getLocalVariables() {
        return localVariables;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(method.getSignature()).append(" {\n");
        for (Unit u : units) {
            sb.append("    ").append(u).append(";\n");
        }
        return sb.append("}\n").toString();
    }
}
