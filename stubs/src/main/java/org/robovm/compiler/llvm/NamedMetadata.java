// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

import java.util.ArrayList;
import java.util.List;

/** !name = !{!1, !2} */
public class NamedMetadata {
    private final String name;
    private final UnnamedMetadata[] values;

    public NamedMetadata(String name, UnnamedMetadata... values) {
        this.name = name;
        this.values = values;
    }

    @Override
    public String toString() {
        List<String> refs = new ArrayList<>();
        for (UnnamedMetadata v : values) {
            refs.add(v.ref().toString());
        }
        return "!" + name + " = !{" + String.join(", ", refs) + "}";
    }
}
