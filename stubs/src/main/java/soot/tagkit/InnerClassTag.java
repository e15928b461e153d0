// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot.tagkit;

public class InnerClassTag implements Tag {
    private final String innerClass;
    private final String outerClass;

    public InnerClassTag(String innerClass, String outerClass) {
        this.innerClass = innerClass;
        this.outerClass = outerClass;
    }

    public String getInnerClass() {
        return innerClass;
    }

    public String getOuterClass() {
        return outerClass;
    }

    @Override
    public String getName() {
        return "InnerClassTag";
    }
}
