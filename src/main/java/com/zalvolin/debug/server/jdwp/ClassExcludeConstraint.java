/*
 * A constraint carrying one class pattern string, stored and returned unchanged, whose toString
 * prints it under the ClassExcludeConstraint label.
 */
package com.zalvolin.debug.server.jdwp;

public class ClassExcludeConstraint extends Constraint {
    private final String classPattern;

    public ClassExcludeConstraint(String classPattern) {
        this.classPattern = classPattern;
    }

    public final String getClassPattern() {
        return classPattern;
    }

    @Override
    public String toString() {
        return "ClassExcludeConstraint [classPattern=" + classPattern + "]";
    }
}
