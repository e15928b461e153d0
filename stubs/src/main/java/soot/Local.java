// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

public class Local implements Value {
    private final String name;
    private final Type type;
    private final int index;

    public Local(String name, Type type, int index) {
        this.name = name;
        this.type = type;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    @Override
    public Type getType() {
        return type;
    }

    /** The bytecode slot of this local. */
    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return name;
    }
}
