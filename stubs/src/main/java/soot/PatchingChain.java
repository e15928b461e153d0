// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The ordered units of a body, backed by a list. */
public class PatchingChain<E extends Unit> implements Iterable<E> {
    private final List<E> elements = new ArrayList<>();

    public void add(E e) {
        elements.add(e);
    }

    public E getFirst() {
        return elements.get(0);
    }

    public E getLast() {
        return elements.get(elements.size() - 1);
    }

    public E getSuccOf(E e) {
        int i = elements.indexOf(e);
        return i < 0 || i + 1 >= elements.size() ? null : elements.get(i + 1);
    }

    /** True if a comes after b in the chain. */
    public boolean follows(E a, E b) {
        return elements.indexOf(a) > elements.indexOf(b);
    }

    @Override
    public Iterator<E> iterator() {
        return elements.iterator();
    }

    public Iterator<E> iterator(E from, E toInclusive) {
        return elements.subList(elements.indexOf(from), elements.indexOf(toInclusive) + 1).iterator();
    }
}
