// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

/** A local variable table entry of a method: name, slot, descriptor and the units it spans. */
public class LocalVariable {
    private final String name;
    private final String descriptor;
    private final int index;
    private final Unit startUnit;
    private final Unit endUnit;

    public LocalVariable(String name, String descriptor, int index, Unit startUnit, Unit endUnit) {
        this.name = name;
        this.descriptor = descriptor;
        this.index = index;
        this.startUnit = startUnit;
        this.endUnit = endUnit;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public Unit getStartUnit() {
        return startUnit;
    }

    public Unit getEndUnit() {
        return endUnit;
    }

    @Override
    public String toString() {
        return name + ":" + descriptor + "@" + index;
    }
}
