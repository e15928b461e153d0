// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

import java.util.ArrayList;
import java.util.List;

public class BasicBlock {
    private final String label;
    private final List<Instruction> instructions = new ArrayList<>();

    public BasicBlock(String label) {
        this.label = label;
    }

    public List<Instruction> getInstructions() {
        return instructions;
    }

    public BasicBlock add(Instruction inst) {
        instructions.add(inst);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(label).append(":\n");
        for (Instruction i : instructions) {
            sb.append("    ").append(i).append("\n");
        }
        return sb.toString();
    }
}
