// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot.tagkit;

/** Marks an inner class. */
public class InnerClassTag implements Tag {
    @Override
    public String getName() {
        return "InnerClassTag";
    }
}
