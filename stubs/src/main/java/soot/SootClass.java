// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

import java.util.ArrayList;
import java.util.List;

import soot.tagkit.Tag;

public class SootClass {
    private final String name;
    private final List<SootMethod> methods = new ArrayList<>();
    private final List<Tag> tags = new ArrayList<>();

    /** @param name the dotted class name */
    public SootClass(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public List<SootMethod> getMethods() {
        return methods;
    }

    public void addMethod(SootMethod m) {
        m.setDeclaringClass(this);
        methods.add(m);
    }

    public void addTag(Tag tag) {
        tags.add(tag);
    }

    public Tag getTag(String name) {
        for (Tag t : tags) {
            if (t.getName().equals(name)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
