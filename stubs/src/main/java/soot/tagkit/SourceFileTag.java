// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot.tagkit;

public class SourceFileTag implements Tag {
    private final String sourceFile;

    public SourceFileTag(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    public String getSourceFile() {
        return sourceFile;
    }

    @Override
    public String getName() {
        return "SourceFileTag";
    }
}
