// Stand-in for the compiler host's soot (not the real library): only what the project calls.
package soot.toolkits.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import soot.Body;
import soot.Unit;

/** Control flow between the units of a body. Units fall through to the next one unless edges are added. */
public class UnitGraph {
    private final Body body;
    protected final Map<Unit, List<Unit>> preds = new HashMap<>();
    protected final Map<Unit, List<Unit>> succs = new HashMap<>();

    public UnitGraph(Body body) {
        this.body = body;
        Unit prev = null;
        for (Unit u : body.getUnits()) {
            preds.put(u, new ArrayList<>());
            succs.put(u, new ArrayList<>());
            if (prev != null) {
                succs.get(prev).add(u);
                preds.get(u).add(prev);
            }
            prev = u;
        }
    }

    public Body getBody() {
        return body;
    }

    public List<Unit> getPredsOf(Unit u) {
        return preds.get(u);
    }

    public List<Unit> getSuccsOf(Unit u) {
        return succs.get(u);
    }
}
