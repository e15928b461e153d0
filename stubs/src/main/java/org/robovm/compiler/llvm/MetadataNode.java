// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** !{a, b, null}: metadata operands print as themselves, other values typed. */
public class MetadataNode extends Metadata {
    private final List<?> values;

    public MetadataNode(Value... values) {
        this.values = Arrays.asList(values);
    }

    public MetadataNode(List<?> values) {
        this.values = new ArrayList<>(values);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("!{");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object v = values.get(i);
            sb.append(v == null ? "null" : v.toString());
        }
        return sb.append("}").toString();
    }
}
