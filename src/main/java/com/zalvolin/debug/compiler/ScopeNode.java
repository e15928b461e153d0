/*
 * Builds a tree of lexical scopes for one Soot method body from the unit ranges over which each
 * local variable is live. buildScopeTree starts with one scope per variable and splits any two
 * scopes that partly overlap into three pieces, until every remaining pair is nested or disjoint.
 * It then fills in source line ranges from LineNumberTags and nests the scopes under a root
 * covering the whole body. Scopes are ordered by their start unit's position in the chain and
 * containment is decided with the chain's follows relation. findScope then walks the finished tree
 * to map a unit to its innermost scope.
 */
package com.zalvolin.debug.compiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import soot.Body;
import soot.LocalVariable;
import soot.PatchingChain;
import soot.SootMethod;
import soot.Unit;
import soot.tagkit.LineNumberTag;

/**
 * Represents a scope in a method.
 */
final class ScopeNode implements Comparable {

    /**
     * All position comparisons between units go through this chain, so every scope in one tree
     * must share it.
     */
    private final PatchingChain units;
    /**
     * The start unit of this scope.
     */
    private final Unit startUnit;
    /**
     * The end unit of this scope.
     */
    private final Unit endUnit;
    /**
     * The start line number of this scope.
     */
    private int startLineNumber;
    /**
     * The end line number of this scope.
     */
    private int endLineNumber;
    /**
     * The children of this scope.
     */
    private final TreeSet children = new TreeSet();
    /**
     * The local variables defined within this scope.
     */
    private final TreeSet localVariables = new TreeSet(new LocalVariableNameComparator(this));

    /**
     * Creates a new {@link ScopeNode}.
     * 
     * @param startUnit the start {@link Unit}
     * @param endUnit the end {@link Unit}
     */
    public ScopeNode(PatchingChain units, Unit startUnit, Unit endUnit) {
        this.units = units;
        this.startUnit = startUnit;
        this.endUnit = endUnit;
    }

    /**
     * Returns the {@link SortedSet} of {@link LocalVariable}s that are defined
     * within this scope.
     */
    public final SortedSet getLocalVariables() {
        // The set is ordered by variable name, so it holds at most one variable per name, and
        // adding a second one with the same name leaves the first in place.
        return localVariables;
    }

    /**
     * Returns the start {@link Unit} of this scope.
     */
    public final Unit getStartUnit() {
        return startUnit;
    }

    /**
     * Returns the end {@link Unit} of this scope.
     */
    public final Unit getEndUnit() {
        return endUnit;
    }

    /**
     * Returns the start line number of this scope.
     */
    public final int getStartLineNumber() {
        return startLineNumber;
    }

    /**
     * Sets the start line number of this scope.
     */
    private void setStartLineNumber(int startLineNumber) {
        this.startLineNumber = startLineNumber;
    }

    /**
     * Returns the end line number of this scope.
     */
    public final int getEndLineNumber() {
        return endLineNumber;
    }

    /**
     * Sets the end line number of this scope.
     */
    private void setEndLineNumber(int endLineNumber) {
        this.endLineNumber = endLineNumber;
    }

    /**
     * Gets all child {@link ScopeNode}s of this scope.
     */
    public final SortedSet getChildren() {
        return children;
    }

    /**
     * Finds the scope for which the specified unit is in. An
     * {@link IllegalArgumentException} will be thrown if no scope could be
     * found.
     * 
     * @param unit the unit
     * @return the {@link ScopeNode} for the specified unit
     */
    public final ScopeNode findScope(Unit unit) {
        // Called on a root built by buildScopeTree, every unit of the chain is found, because the
        // root starts at the first unit and has no end.
        ScopeNode result = findScopeContaining(unit);
        if (result == null) {
            throw new IllegalArgumentException("No Scope found containing Unit: " + unit);
        }
        return result;
    }

    /**
     * Finds the scope for which the specified unit is in. Returns
     * {@code null} if no scope could be found.
     */
    private ScopeNode findScopeContaining(Unit unit) {
        // Children are searched before this scope, depth first, so the innermost containing scope
        // is returned. A unit equal to a scope's end unit is not inside that scope and falls to a
        // later sibling or to the parent.
        for (Iterator it = children.iterator(); it.hasNext();) {
            ScopeNode child = (ScopeNode) it.next();
            ScopeNode result = child.findScopeContaining(unit);
            if (result != null) {
                return result;
            }
        }
        if (containsUnit(unit, false)) {
            return this;
        }
        return null;
    }

    /**
     * Checks if this scope contains the specified {@link ScopeNode}.
     */
    private boolean containsScope(ScopeNode scope) {
        // Contained means the other scope's start lies in [start, end) of this one and its end
        // lies in (start, end]. So u2 to u4 is inside u1 to u5, and a scope identical to this one
        // also counts as contained.
        if (containsUnit(scope.startUnit, false)
                && containsUnit(scope.endUnit, true)) {
            return true;
        }
        return false;
    }

    /**
     * Checks if this scope partially overlaps another {@link ScopeNode}.
     */
    private boolean overlapsScope(ScopeNode scope) {
        // first check if this scope is completely within the other scope or vice
        // versa
        if (containsScope(scope) || scope.containsScope(this)) {
            return false;
        }
        // With nesting ruled out, exactly one end of the other scope inside this one means a
        // partial overlap, for example this scope from u1 to u5 and the other from u3 to u8.
        // Disjoint scopes have neither end inside and give false.
        if (containsUnit(scope.startUnit, false)) {
            if (!containsUnit(scope.endUnit, true)) {
                return true;
            }
        } else if (containsUnit(scope.endUnit, true)) {
            return true;
        }
        return false;
    }

    /**
     * Checks if this scope contains the specified {@link Unit}.
     */
    private boolean containsUnit(Unit unit, boolean includeEnd) {
        // The unit must come after startUnit, and the start unit itself passes only when
        // includeEnd is false. This gives the half-open range [start, end) when testing starts and
        // (start, end] when testing ends.
        if ((includeEnd || unit != startUnit) && !units.follows(unit, startUnit)) {
            return false;
        }
        // A null end means the scope runs to the end of the chain, as the root does.
        if (endUnit == null) {
            return true;
        } else if (unit == null) {
            return false;
        }
        // With includeEnd the end unit itself counts; otherwise the unit must lie strictly before
        // it.
        if ((includeEnd && unit == endUnit) || units.follows(endUnit, unit)) {
            return true;
        }
        return false;
    }

    public static ScopeNode buildScopeTree(SootMethod method) {
        // First create the root scope containing all units and
        // a scope for each LocalVariable in the method body
        Body body = method.getActiveBody();
        PatchingChain units = body.getUnits();
        List localVars = body.getLocalVariables();
        // The root starts at the first unit and has no end, so it contains every other scope and
        // is never split.
        ScopeNode root = new ScopeNode(units, units.getFirst(), null);
        
        // Create a set of scopes sorted in the order they are found
        // in the units.
        Map rootScopes = new TreeMap();
        // The TreeMap orders keys with compareTo, which looks only at the start unit. Lookups
        // therefore treat two scopes with the same start unit as one key, whatever their end
        // units.
        rootScopes.put(root, root);
        // Create an initial list of scopes
        LinkedList nonRootScopes = new LinkedList();
        for (Iterator it = localVars.iterator(); it.hasNext();) {
            LocalVariable lv = (LocalVariable) it.next();
            ScopeNode scope = new ScopeNode(units, lv.getStartUnit(), lv.getEndUnit());
            // Each variable starts out in its own scope spanning its start to end unit.
            scope.localVariables.add(lv);
            nonRootScopes.add(scope);
        }
        // Add all scopes to the root scopes such that they do not overlap.
        // New scopes will be created if we find any overlaps. Those
        // scopes are then added to the non root scopes list.
        while (!nonRootScopes.isEmpty()) {
            ScopeNode scope = (ScopeNode) nonRootScopes.removeFirst();

            // A scope whose start and end are the same unit contains no unit under the half-open
            // rule, so it is dropped together with its variables.
            if (scope.startUnit == scope.endUnit) {
                // Don't take empty scopes into account
                continue;
            }
            // Because the map matches on start unit only, this also finds a kept scope with the
            // same start but a different end, including the root when a variable starts at the
            // first unit. The new scope's variables are merged into it.
            ScopeNode existing = (ScopeNode) rootScopes.get(scope);
            if (existing != null) {
                // Exactly the same scope exists already. Add any local 
                // variables declared in the new one to the existing one.
                existing.localVariables.addAll(scope.localVariables);
                // This scope has now been added/merged with another scope.
                continue;
            }
            boolean splitNeeded = false;
            // Iterates over a copy because the overlapping scope is removed from the map inside
            // the loop. Only the first overlap is handled here, and further overlaps are caught
            // when the three pieces come off the queue.
            for (Iterator it2 = new ArrayList(rootScopes.keySet()).iterator(); it2.hasNext();) {
                ScopeNode rootScope = (ScopeNode) it2.next();
                if (scope.overlapsScope(rootScope)) {
                    // This scope will have to be split
                    splitNeeded = true;
                    // Remove rootScope from the map
                    rootScopes.remove(rootScope);
                    // Create new scope nodes
                    splitScopes(units, scope, rootScope, nonRootScopes);
                    break;
                }
            }
            if (!splitNeeded) {
                // The scope doesn't overlap with any other scope.
                // Add it to the root scopes set.
                rootScopes.put(scope, scope);
            }
        }

        // Compute the line numbers of all root scopes
        computeLineNumbers(rootScopes.keySet());

        // Add all scopes to the parent scope.
        rootScopes.remove(root);
        // The root was removed just before, so it doesn't become its own child. Every kept scope
        // is a direct child here until nestChildren moves it down.
        root.children.addAll(rootScopes.keySet());
        // Nest children within each other
        nestChildren(root);

        return root;
    }

    /**
     * Same construction as the public method, but taking a unit chain and variable list directly
     * instead of reading them from a method's active body.
     */
    private static ScopeNode buildScopeTree(PatchingChain units, List localVars) {
        // First create the root scope containing all units and
        // a scope for each LocalVariable
        ScopeNode root = new ScopeNode(units, units.getFirst(), null);
        
        // Create a set of scopes sorted in the order they are found
        // in the units.
        Map rootScopes = new TreeMap();
        rootScopes.put(root, root);
        // Create an initial list of scopes
        LinkedList nonRootScopes = new LinkedList();
        for (Iterator it = localVars.iterator(); it.hasNext();) {
            LocalVariable lv = (LocalVariable) it.next();
            ScopeNode scope = new ScopeNode(units, lv.getStartUnit(), lv.getEndUnit());
            scope.localVariables.add(lv);
            nonRootScopes.add(scope);
        }
        // Add all scopes to the root scopes such that they do not overlap.
        // New scopes will be created if we find any overlaps. Those
        // scopes are then added to the non root scopes list.
        while (!nonRootScopes.isEmpty()) {
            ScopeNode scope = (ScopeNode) nonRootScopes.removeFirst();

            if (scope.startUnit == scope.endUnit) {
                // Don't take empty scopes into account
                continue;
            }
            ScopeNode existing = (ScopeNode) rootScopes.get(scope);
            if (existing != null) {
                // Exactly the same scope exists already. Add any local 
                // variables declared in the new one to the existing one.
                existing.localVariables.addAll(scope.localVariables);
                // This scope has now been added/merged with another scope.
                continue;
            }
            boolean splitNeeded = false;
            for (Iterator it2 = new ArrayList(rootScopes.keySet()).iterator(); it2.hasNext();) {
                ScopeNode rootScope = (ScopeNode) it2.next();
                if (scope.overlapsScope(rootScope)) {
                    // This scope will have to be split
                    splitNeeded = true;
                    // Remove rootScope from the map
                    rootScopes.remove(rootScope);
                    // Create new scope nodes
                    splitScopes(units, scope, rootScope, nonRootScopes);
                    break;
                }
            }
            if (!splitNeeded) {
                // The scope doesn't overlap with any other scope.
                // Add it to the root scopes set.
                rootScopes.put(scope, scope);
            }
        }

        // Compute the line numbers of all root scopes
        computeLineNumbers(rootScopes.keySet());

        // Add all scopes to the parent scope.
        rootScopes.remove(root);
        root.children.addAll(rootScopes.keySet());
        // Nest children within each other
        nestChildren(root);

        return root;
    }

    private static void computeLineNumbers(Collection scopes) {
        // Compute the line numbers for all scopes
        for (Iterator it = scopes.iterator(); it.hasNext();) {
            ScopeNode scope = (ScopeNode) it.next();
            // Set line numbers
            // Run through all units between startUnit - endUnit and
            // find the first and last LineNumberTag
            int start = Integer.MAX_VALUE;
            int end = Integer.MIN_VALUE;
            // The chain iterator runs from startUnit through the tail inclusive. For an open-ended
            // scope the tail is the last unit, which is also examined because it never equals a
            // null end.
            for (Iterator it2 = scope.units.iterator(scope.startUnit, scope.endUnit == null ? scope.units.getLast() : scope.endUnit); it2.hasNext();) {
                Unit u = (Unit) it2.next();
                // The end unit belongs to the following scope under the half-open rule, so it is
                // not counted.
                if (u.equals(scope.endUnit)) {
                    break;
                }
                // Don't consider @caughtexception markers
                if (u.toString().contains("@caughtexception")) {
                    continue;
                }
                LineNumberTag lineNumber = (LineNumberTag) u.getTag("LineNumberTag");
                if (lineNumber != null) {
                    int ln = lineNumber.getLineNumber();
                    start = Math.min(start, ln);
                    end = Math.max(end, ln);
                }
            }
            scope.setStartLineNumber(start);
            scope.setEndLineNumber(end);
        }
    }
    
    /**
     * Single-scope form of the loop above, with the same bounds and skip rules.
     */
    private static void computeLineNumbers(ScopeNode scope) {
        // Set line numbers
        // Run through all units between startUnit - endUnit and
        // find the first and last LineNumberTag
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Iterator it2 = scope.units.iterator(scope.startUnit, scope.endUnit == null ? scope.units.getLast() : scope.endUnit); it2.hasNext();) {
            Unit u = (Unit) it2.next();
            if (u.equals(scope.endUnit)) {
                break;
            }
            // Don't consider @caughtexception markers
            if (u.toString().contains("@caughtexception")) {
                continue;
            }
            LineNumberTag lineNumber = (LineNumberTag) u.getTag("LineNumberTag");
            if (lineNumber != null) {
                int ln = lineNumber.getLineNumber();
                start = Math.min(start, ln);
                end = Math.max(end, ln);
            }
        }
        scope.setStartLineNumber(start);
        scope.setEndLineNumber(end);
    }

    private static void splitScopes(PatchingChain units, ScopeNode scope, ScopeNode rootScope, LinkedList nonRootScopes) {
        // After the swap, scope starts first and rootScope starts inside it and ends after it. For
        // example, scope u1 to u5 and rootScope u3 to u8 give u1 to u3 with scope's variables, u3
        // to u5 with both sets, and u5 to u8 with rootScope's.
        if (units.follows(scope.startUnit, rootScope.startUnit)) {
            // Make sure scope always has a smaller start unit than rootScope
            ScopeNode tmp = scope;
            scope = rootScope;
            rootScope = tmp;
        }
        // Create a new scope between scope.startUnit and rootScope.startUnit
        ScopeNode scope1 = new ScopeNode(units, scope.startUnit, rootScope.startUnit);
        scope1.localVariables.addAll(scope.localVariables);
        // Create a new scope between rootScope.startUnit and scope.endUnit
        ScopeNode scope2 = new ScopeNode(units, rootScope.startUnit, scope.endUnit);
        scope2.localVariables.addAll(scope.localVariables);
        scope2.localVariables.addAll(rootScope.localVariables);
        // Also create a new scope between scope.endUnit and  rootScope.endUnit
        ScopeNode scope3 = new ScopeNode(units, scope.endUnit, rootScope.endUnit);
        scope3.localVariables.addAll(rootScope.localVariables);

        // The pieces go back on the queue instead of straight into the map, so each is again
        // merged, dropped when empty, or split further.
        nonRootScopes.add(scope1);
        nonRootScopes.add(scope2);
        nonRootScopes.add(scope3);
    }

    private static void nestChildren(ScopeNode scope) {
        // Moves each child that a sibling contains under that sibling, then recurses so deeper
        // levels are nested the same way.
        for (Iterator it = scope.children.iterator(); it.hasNext();) {
            ScopeNode child = (ScopeNode) it.next();
            for (Iterator it2 = scope.children.iterator(); it2.hasNext();) {
                ScopeNode parent = (ScopeNode) it2.next();
                if (parent == child) {
                    continue;
                }
                if (parent.containsScope(child)) {
                    // Add child as a child of parent and remove it as a child
                    // from scope
                    parent.children.add(child);
                    // Removing through the iterator keeps the outer loop valid, and the child is
                    // added to the sibling's own set, so this iteration is not disturbed.
                    it.remove();
                    break;
                }
            }
        }
        for (Iterator it = scope.children.iterator(); it.hasNext();) {
            ScopeNode child = (ScopeNode) it.next();
            nestChildren(child);
        }
    }

    /**
     * Same ordering as compareTo.
     */
    private int compareStartUnit(ScopeNode other) {
        if (startUnit == other.startUnit) {
            return 0;
        }
        if (units.follows(other.startUnit, startUnit)) {
            return -1;
        } else {
            return 1;
        }
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashing and equality use both start and end units, while the sorted collections in this
        // class compare only start units.
        result = prime * result + ((endUnit == null) ? 0 : endUnit.hashCode());
        result = prime * result + ((startUnit == null) ? 0 : startUnit.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ScopeNode other = (ScopeNode) obj;
        if (endUnit == null) {
            if (other.endUnit != null) {
                return false;
            }
        } else if (!endUnit.equals(other.endUnit)) {
            return false;
        }
        if (startUnit == null) {
            if (other.startUnit != null) {
                return false;
            }
        } else if (!startUnit.equals(other.startUnit)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "Scope [startUnit=" + startUnit + ", endUnit=" + endUnit + ", startLineNumber=" + startLineNumber + ", endLineNumber=" + endLineNumber + ", localVariables=" + localVariables + ", children=" + children + "]";
    }

    @Override
    public final int compareTo(Object o) {
        ScopeNode other = (ScopeNode) o;
        if (startUnit == other.startUnit) {
            return 0;
        }
        // Negative when the other scope's start unit follows this one's, so scopes sort in chain
        // order of their start units. Identical start units compare as 0, whatever their ends.
        if (units.follows(other.startUnit, startUnit)) {
            return -1;
        } else {
            return 1;
        }
    }
}
