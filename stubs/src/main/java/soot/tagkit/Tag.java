// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot.tagkit;

public interface Tag {
    /** The name the tag is looked up by, e.g. "LineNumberTag". */
    String getName();
}
