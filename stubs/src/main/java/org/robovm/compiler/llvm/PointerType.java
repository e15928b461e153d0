// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

public class PointerType extends Type {
    public PointerType(Type base) {
        super(base + "*");
    }
}
