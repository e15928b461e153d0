// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

public class FunctionDeclaration {
    private final FunctionRef ref;

    public FunctionDeclaration(FunctionRef ref) {
        this.ref = ref;
    }

    @Override
    public String toString() {
        FunctionType t = ref.getType();
        String params = t.toString().substring(t.getReturnType().toString().length() + 1);
        return "declare " + t.getReturnType() + " @" + FunctionRef.quote(ref.getName()) + params;
    }
}
