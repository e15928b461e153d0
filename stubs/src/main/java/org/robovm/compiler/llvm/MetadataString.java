// Stand-in for the compiler host's LLVM IR model: only what the project calls; prints LLVM 3.6 text.
package org.robovm.compiler.llvm;

public class MetadataString extends Metadata {
    private final String value;

    public MetadataString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("!\"");
        for (char c : value.toCharArray()) {
            if (c == 0x22 || c == 0x5c || c < 0x20 || c > 0x7e) {
                sb.append(String.format("\\%02X", (int) c & 0xff));
            } else {
                sb.append(c);
            }
        }
        return sb.append("\"").toString();
    }
}
