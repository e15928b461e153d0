/*
 * Holds one Interface Builder action: its Objective-C selector, the Java method it maps to, and
 * whether it takes a segue argument.
 */
package com.zalvolin.ibintegrator.codegen;

public final class IbAction {
    String selector;
    String javaMethod;
    private boolean segue;

    public final void setSelector(String selector) {
        this.selector = selector;
    }

    public final void setJavaMethod(String javaMethod) {
        this.javaMethod = javaMethod;
    }

    /**
     * Selector and javaMethod must both be set before hashing or comparing; segue is ignored, so
     * actions differing only in it count as equal.
     */
    @Override
    public final int hashCode() {
        return 41 * (41 + selector.hashCode()) + javaMethod.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof IbAction) {
            IbAction that = (IbAction) obj;
            return this.selector.equals(that.selector) && this.javaMethod.equals(that.javaMethod);
        }
        return false;
    }

    public final void setSegue(boolean segue) {
        this.segue = segue;
    }
    
    public final boolean isSegue() {
        return segue;
    }
}
