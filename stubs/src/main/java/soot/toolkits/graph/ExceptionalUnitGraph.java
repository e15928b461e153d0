// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot.toolkits.graph;

import soot.Body;

/** The stand-in has no exception edges: the graph is the fall-through graph. */
public class ExceptionalUnitGraph extends UnitGraph {
    public ExceptionalUnitGraph(Body body) {
        super(body);
    }
}
