// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

public abstract class Type {
    private final String descriptor;

    protected Type(String descriptor) {
        this.descriptor = descriptor;
    }

    /** The JVM descriptor of this type. */
    public String getDescriptor() {
        return descriptor;
    }

    @Override
    public String toString() {
        return descriptor;
    }
}
