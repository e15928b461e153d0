// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot.tagkit;

public class LineNumberTag implements Tag {
    private final int line;

    public LineNumberTag(int line) {
        this.line = line;
    }

    public int getLineNumber() {
        return line;
    }

    @Override
    public String getName() {
        return "LineNumberTag";
    }

    @Override
    public String toString() {
        return String.valueOf(line);
    }
}
