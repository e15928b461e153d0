// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

import java.util.ArrayList;
import java.util.List;

import soot.tagkit.Tag;

/** A statement. Its use and def boxes are the values given when it is made. */
public class Unit {
    private final List<Tag> tags = new ArrayList<>();
    private final List<ValueBox> boxes = new ArrayList<>();
    private final String text;

    public Unit(String text, Value... values) {
        this.text = text;
        for (Value v : values) {
            boxes.add(new ValueBox(v));
        }
    }

    public Tag getTag(String name) {
        for (Tag t : tags) {
            if (t.getName().equals(name)) {
                return t;
            }
        }
        return null;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void removeAllTags() {
        tags.clear();
    }

    public void addTag(Tag tag) {
        tags.add(tag);
    }

    public List<ValueBox> getUseAndDefBoxes() {
        return boxes;
    }

    @Override
    public String toString() {
        return text;
    }
}
