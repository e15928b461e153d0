// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot.jimple;

import soot.Type;
import soot.Value;

/** @this: the receiver of an instance method. */
public class ThisRef implements Value {
    private final Type type;

    public ThisRef(Type type) {
        this.type = type;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return "@this: " + type;
    }
}
