// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

/** Metadata; toString() gives its text form (!N, !"s", !{...}). */
public abstract class Metadata extends Value {
    public Metadata() {
    }
}
