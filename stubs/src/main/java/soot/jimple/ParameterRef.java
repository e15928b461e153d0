// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot.jimple;

import soot.Type;
import soot.Value;

/** @parameterN: the value of a method parameter. */
public class ParameterRef implements Value {
    private final Type type;
    private final int index;

    public ParameterRef(Type type, int index) {
        this.type = type;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "@parameter" + index + ": " + type;
    }
}
