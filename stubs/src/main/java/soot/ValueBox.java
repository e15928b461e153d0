// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

public class ValueBox {
    private final Value value;

    public ValueBox(Value value) {
        this.value = value;
    }

    public Value getValue() {
        return value;
    }
}
