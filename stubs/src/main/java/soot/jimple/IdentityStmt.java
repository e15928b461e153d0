// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot.jimple;

import soot.Unit;
import soot.Value;

/** left := right, where right is @this or @parameterN. */
public class IdentityStmt extends Unit {
    private final Value leftOp;
    private final Value rightOp;

    public IdentityStmt(Value leftOp, Value rightOp) {
        super(leftOp + " := " + rightOp, leftOp, rightOp);
        this.leftOp = leftOp;
        this.rightOp = rightOp;
    }

    public Value getLeftOp() {
        return leftOp;
    }

    public Value getRightOp() {
        return rightOp;
    }
}
