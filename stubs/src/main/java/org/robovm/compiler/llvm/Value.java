// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

/** An IR value. toString() gives its typed text form (e.g. "i32 1"). It has no getType(). */
public abstract class Value {
}
