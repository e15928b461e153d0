/*
 * Holds one outlet collection's property name and element type, compared by both.
 */
package com.zalvolin.ibintegrator.codegen;

public final class OutletCollection {
    String name;
    String type;

    public final void setName(String name, String selector, String method) {
        this.name = ObjcWriter.deriveName(name, selector, method);
    }

    public final void setType(String type) {
        // A missing type falls back to UIView.
        if (type == null) {
            this.type = "UIView";
            return;
        }
        // Unlike Outlet, cuts at the last slash, e.g. "a/b/UIButton" gives "UIButton"; text with
        // no slash is kept whole.
        this.type = type.substring(type.lastIndexOf('/') + 1);
    }

    @Override
    public final int hashCode() {
        return 41 * (41 + this.name.hashCode()) + this.type.hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof OutletCollection) {
            OutletCollection that = (OutletCollection) obj;
            return this.name.equals(that.name) && this.type.equals(that.type);
        }
        return false;
    }
}
