/*
 * Holds a single class pattern for a constraint, unchanged after construction; toString labels it
 * ClassMatchConstraint when printed.
 */
package com.zalvolin.debug.server.jdwp;

public class ClassMatchConstraint extends Constraint {

    private final String classPattern;

    public ClassMatchConstraint(String classPattern) {
        this.classPattern = classPattern;
    }

    public final String getClassPattern() {
        return classPattern;
    }

    @Override
    public String toString() {
        return "ClassMatchConstraint [classPattern=" + classPattern + "]";
    }
}
